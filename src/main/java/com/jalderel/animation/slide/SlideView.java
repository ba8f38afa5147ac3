/*
 * Shows one slide as a thumbnail button and stores that slide's state in a SlideDto: its object
 * DTOs, scroll position, background colour, duration, sub-animation count and voice file name.
 * Many SlideViews work against one shared canvas and scroll pane. refresh snapshots the visible
 * canvas area into the thumbnail and records the objects for undo and redo. apply writes the
 * stored state back onto the canvas through DraggableObject.loadSlide. transitionTo and
 * animateScroll build playback animations and clear the ready flag, which firstSlidePlayed and
 * transitionPlayed set again. Voice files are downloaded or analysed through AnimationService
 * callbacks, and failures are reported with Toast messages.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.ImageEncoder;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.views.GalleryPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;

import i18n.BundleProvider;
import common.DurationHandler;
import canvas.DraggableNode;
import canvas.SlideDocument;
import app.animation.DraggableObject;
import service.AnimationService;
import status.ResponseStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

public final class SlideView extends AnchorPane {
	private ImageView thumbnail;
	private final AnchorPane canvas;
	private final ScrollPane scrollPane;
	private final SlideDocument controller;
	private final SlideDto slideData = new SlideDto();
	/**
	 * When false, updateView(false) does nothing; apply clears it while reloading the canvas, and
	 * the playback methods clear it until a played callback sets it back.
	 */
	private boolean ready = true;
	/**
	 * Set while undo or redo replays a stored list, so saveState keeps the history stacks
	 * unchanged during that replay.
	 */
	private boolean undoing = false;
	private boolean redoing = false;
	private final ResourceBundle messages = BundleProvider.getBundle();
	/**
	 * Each entry is a whole list of object DTOs as it was before one change; redoStack holds the
	 * lists that undo replaced.
	 */
	private final Stack<List<DraggableObjectDto>>  undoStack = new Stack<>();
	private final Stack<List<DraggableObjectDto>> redoStack = new Stack<>();

	public SlideView(final SlideDocument handler, final AnchorPane theCanvas, final ScrollPane scrollPane) {
		controller = handler;
		canvas = theCanvas;
		this.scrollPane = scrollPane;
		
		// Clears the recorded motion of every draggable object already on the shared canvas, so a
		// new slide starts without movement paths.
		for (Node node : theCanvas.getChildren()) {
			if (node instanceof DraggableNode) {
				((DraggableNode) node).clearRecordedMotion();
			}
		}
		// The slide starts with the static icon until the first refresh takes a real snapshot.
		final Image slideIcon = new Image(getClass().getResourceAsStream("/img/slide.png"));
		thumbnail = new ImageView(slideIcon);
		this.setupThumbnail();
	}
	
	public final void refresh() {
		this.updateView(true);
	}
	
	/**
	 * changed=true always retakes the thumbnail and also records history; changed=false only
	 * retakes the thumbnail, and only while ready is true.
	 */
	private void updateView(boolean changed) {
		if (ready || changed) {
			this.thumbnail = this.createSnapshot();  //把所有物件產生縮圖
			this.setupThumbnail();
			if (changed) {
				this.saveState();
			}
		}
	}

	/**
	 * Builds a fresh DTO list from the DraggableNode children on the canvas, in the canvas's child
	 * order.
	 */
	private void saveState() {
		List<DraggableObjectDto> children = new ArrayList<>();
		for (Node node : canvas.getChildren()) {
			if (node instanceof DraggableNode) {
				children.add(((DraggableNode) node).getDto());//children有物件的DTO
			}
		}
		// A user edit pushes the previous list, or an empty list when none was stored yet, and
		// clears redo because the redo branch no longer follows on. Example: stored A, edit gives
		// B, so undoStack becomes [A] and the slide holds B.
		if (!undoing && !redoing) {
			if (slideData.getChildren() != null) {
				undoStack.push(slideData.getChildren());
			} else {
				undoStack.push(new ArrayList<DraggableObjectDto>());
			}
			redoStack.clear();
		}
		slideData.setChildren(children);
	}

	public final void undo() {
		if (undoStack.size() > 0) {
			undoing = true;
			// Continuing the example, undo moves B to redoStack, restores A and reloads the
			// canvas; apply then calls updateView(false), which does not touch history.
			redoStack.push(slideData.getChildren());
			final List<DraggableObjectDto> children = undoStack.pop();
			slideData.setChildren(children);
			this.apply(true, true);
			undoing = false;
		}
	}
	
	public final void redo() {
		if (redoStack.size() > 0) {
			redoing = true;
			undoStack.push(slideData.getChildren());
			final List<DraggableObjectDto> children = redoStack.pop();
			slideData.setChildren(children);
			this.apply(true, true);
			redoing = false;
		}
	}

	/**
	 * Replaces this pane's content with the current thumbnail and attaches a new click handler. A
	 * secondary double-click deletes the slide. A primary click selects the slide with a refresh,
	 * and a primary double-click also starts playback. Other clicks return early, so those events
	 * are not consumed.
	 */
	private void setupThumbnail() {
		this.getChildren().clear();
		this.getChildren().add(thumbnail);
		//註冊一個事件
		thumbnail.setOnMouseClicked(e -> {
			if (e.getButton().equals(MouseButton.SECONDARY)) {
				if (e.getClickCount() != 2) {
					return;
				}
				controller.deleteSlide(this);
			} else {
				if (!e.getButton().equals(MouseButton.PRIMARY)) {
					return;
				}
				controller.setSlideWithRefresh(this, true);
				if(e.getClickCount()==2){
					controller.play(true, false, false);	
				}
			}
			e.consume();
		});
	}

	private ImageView createSnapshot() {
		final Bounds bounds = canvas.getLayoutBounds();
		// A zero width or height means the canvas has no size yet, so the icon is used in place of
		// an empty snapshot.
		if (bounds.getWidth() == 0 || bounds.getHeight() == 0) {
			final Image slideIcon = new Image(getClass().getResourceAsStream("/img/slide.png"));
			return new ImageView(slideIcon);
		} else {
			final SnapshotParameters spa = new SnapshotParameters();
			final BoundingBox viewBounds = this.getViewport();
			// Only the part of the canvas visible in the scroll pane is captured, so the thumbnail
			// matches what the user sees.
			spa.setViewport(new Rectangle2D(viewBounds.getMinX(), viewBounds.getMinY(), viewBounds.getWidth(), viewBounds.getHeight()));
			final ImageView iv = new ImageView(canvas.snapshot(spa, null));
			// The thumbnail is a tenth of the viewport size, for example 800x600 becomes 80x60.
			iv.setFitWidth(viewBounds.getWidth() * 0.1);
			iv.setFitHeight(viewBounds.getHeight() * 0.1);
			return iv;
		}
	}
	
	/**
	 * selected restores scroll, background and a green border with no left side; reload also
	 * rebuilds the canvas objects from the DTOs. An unselected slide only loses its border.
	 */
	public final void apply(boolean selected, boolean reload) {
		if (selected) {
			scrollPane.setVvalue(slideData.getVvalue());	
			scrollPane.setHvalue(slideData.getHvalue());
			
			canvas.setStyle("-fx-background-color: " + slideData.getBackgroundColor() + ";");	
			this.setStyle("-fx-border-color: green; -fx-border-width: 1px 1px 1px 0px");	
			if (reload && slideData.getChildren() != null) {
				// ready is false while the objects load, then the thumbnail is retaken without
				// pushing an undo entry.
				ready = false;
				DraggableObject.loadSlide(controller, canvas, this.slideData);
				ready = true;
				this.updateView(false);
			}
		} else {
			this.setStyle("");
		}
	}

	/**
	 * Uses the scroll pane passed in, not the field. When the scroll values already equal the next
	 * slide's, no scroll animation is given. Otherwise a single 0.5 second timeline moves both
	 * values to the next slide's values, alongside the object transition. ready stays false after
	 * this returns.
	 */
	public final Animation transitionTo(SlideView next, ScrollPane scrollPane, boolean playnow) {
		ready = false;
		canvas.setStyle("-fx-background-color: " + next.slideData.getBackgroundColor() + ";");
		if (scrollPane.getVvalue() == next.slideData.getVvalue() && scrollPane.getHvalue() == next.slideData.getHvalue()) {
			return DraggableObject.transitionBetween(this, this.canvas, this.slideData, next.slideData, null, next.slideData.getSubAnimationTimes(), playnow);
		} else {
			final Timeline animation = new Timeline( 
				new KeyFrame(Duration.seconds(0.5), 
					new KeyValue(scrollPane.vvalueProperty(), next.slideData.getVvalue()),
					new KeyValue(scrollPane.hvalueProperty(), next.slideData.getHvalue())
				)
			);
			animation.setCycleCount(1);
			animation.setAutoReverse(false);
			return DraggableObject.transitionBetween(this, this.canvas, this.slideData, next.slideData, animation, next.slideData.getSubAnimationTimes(), playnow);
		}
	}
	
	/**
	 * Jumps straight to this slide's stored scroll position and background without animating them,
	 * then builds the entrance animation for its objects.
	 */
	public final Animation animateScroll(ScrollPane scrollPane, boolean playnow) {
		ready = false;
		scrollPane.setHvalue(slideData.getHvalue());
		scrollPane.setVvalue(slideData.getVvalue());
		canvas.setStyle("-fx-background-color: " + slideData.getBackgroundColor() + ";");
		return DraggableObject.transitionIn(this, this.canvas, slideData, playnow);
	}
	public final void firstSlidePlayed(){
		ready = true;
		controller.slidePlayed(true);	
	}
	public final void transitionPlayed(){
		ready = true;
		controller.slidePlayed(false);	
	}
	
	/**
	 * Resets the object with this id to its state in the previous slide when that slide holds it.
	 * Otherwise, if the object has a recorded path, its pivot moves to the path's first point. In
	 * both cases the path is cleared, rotation is set to 0 and the canvas is reloaded. Only the
	 * first matching id is handled.
	 */
	public final void restoreObject(String id) {
		SlideView preSlide = controller.previousSlide(this);
		DraggableObjectDto preDgDto = null;
		if (preSlide != null) {
			for (DraggableObjectDto child : preSlide.slideData.getChildren()) {
				if (id.equals(child.getId())) {
					preDgDto = child; 
					break;
				}
			}
		}
		for (DraggableObjectDto child : slideData.getChildren()) {
			if (id.equals(child.getId())) {
				if (preDgDto != null) {
					child.recovery(preDgDto);
				} else if (child.getPaths() != null && child.getPaths().size() > 0) {
					child.setPivotX(child.getPaths().get(0).getX());
					child.setPivotY(child.getPaths().get(0).getY());
					child.reCalculateByPivot();
				}
				if (child.getPaths() != null) {
					child.getPaths().clear();
				}
				child.setRotate(0d);
				apply(true, true);
				break;
			}
		}
	}
	
	//Getter/Setter
	
	public final SlideDocument getController() {
		return controller;
	}
	
	public final SlideDto getSlideData() {
		return slideData;
	}

	public final void setObjects(final List<DraggableObjectDto> children) {
		this.slideData.setChildren(children);
	}
	
	// true when the slide holds at least one object
	public final boolean hasObjects() {
		return slideData.getChildren() != null && slideData.getChildren().size() != 0;
	}

	public final int getSubAnimationTimes() {
		return slideData.getSubAnimationTimes();
	}

	public final void setSubAnimationTimes(int times) {
		this.slideData.setSubAnimationTimes(times);
	}

	public final double getDuration() {
		return this.slideData.getDuration();
	}
	
	/**
	 * A duration of 0 falls back to 2000 ms; otherwise seconds are converted and truncated, so 1.5
	 * gives 1500.
	 */
	public final int getDurationMillis() {
		if (slideData.getDuration() == 0d) {
			return 2000;
		} else {
			return (int) (slideData.getDuration() * 1000d);
		}
	}

	public final void setDuration(double duration) {
		this.slideData.setDuration(duration);
	}

	/**
	 * With canDownload false the stored name is returned without checking the disk. Otherwise a
	 * missing file starts an asynchronous download and null is returned at once. The file is
	 * written only inside the callback, so a later call is needed to get the name.
	 */
	public final String loadVoice(boolean canDownload) {
		if (!canDownload) {
			return slideData.getVoiceFileName(); 
		} else {
			final File file = new File(AnimationApplication.getRootDir(), slideData.getVoiceFileName());
			if (!file.exists()) {
				AnimationService.getInstance().downloadFile(file.getName(), (response) -> {
					if (response == null) {
						final Toast msg = new Toast(messages.getString("response.fail.null"));
						msg.show();
					} else {
						if (response.getStatus() == ResponseStatus.FAIL) {
							final Toast msg = new Toast(response.getMessage());
							msg.show();
						} else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
							// A not-logged-in reply sends the user to the home view before showing
							// the message.
							MobileApplication.getInstance().switchView("home");
							final Toast msg = new Toast(messages.getString("response.fail.notlogin"));
							msg.show();
						} else {
							try  (final FileOutputStream fos = new FileOutputStream(file)) {
								fos.write(response.getData());
							} catch(Exception e) {
								e.printStackTrace();
								final Toast msg = new Toast(e.getMessage());
								msg.show();
							}
						} 
					}
				});
				return null;
			} else {
				return this.slideData.getVoiceFileName();
			}
		}
	}
	
	public final void setVoiceFileName(String fileName) {
		this.slideData.setVoiceFileName(fileName);
	}
	
	/**
	 * The name is stored first, even when the file is missing, in which case the method returns
	 * without any message.
	 */
	public final void loadVoiceDuration(String fileName, DurationHandler handler) {
		this.slideData.setVoiceFileName(fileName);
		try {
			File file = new File(AnimationApplication.getRootDir(), fileName);
			if (!file.exists()) {
				return;
			} else {
				// readBytes closes the FileInputStream after reading the whole file into memory.
				AnimationService.getInstance().analyzeVoice(fileName, readBytes(new FileInputStream(file)), (response) -> {
					if (response == null) {
						final Toast msg = new Toast(messages.getString("response.fail.null"));
						msg.show();
					} else {
						if (response.getStatus() == ResponseStatus.FAIL) {
							final Toast msg = new Toast(response.getMessage());
							msg.show();
						} else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
							MobileApplication.getInstance().switchView("home");
							final Toast msg = new Toast(messages.getString("response.fail.notlogin"));
							msg.show();
						} else {
							// A successful reply's data is shown as a toast and parsed as a double
							// for the handler. A value that cannot be parsed is only printed, and
							// the handler is not called.
							Toast msg = new Toast(response.getData());
							msg.show();
							try {
								handler.setDuration(Double.parseDouble(response.getData()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} 
					}
				});
			}
		} catch (Exception e) {
			// Reading or request errors thrown here are shown as a toast and are not rethrown.
			Toast msg = new Toast(e.getMessage());
			msg.show();
		}
	}

	/**
	 * The arguments come in vertical, horizontal order; the values are stored in the slide and
	 * also applied to the live scroll pane.
	 */
	public final void setScrollPosition(double vvalue, double hvalue) {
		this.slideData.setHvalue(hvalue);	
		this.slideData.setVvalue(vvalue);
		scrollPane.setHvalue(hvalue);
		scrollPane.setVvalue(vvalue);
	}
	
	/**
	 * Captures the visible viewport, scales it to the gallery image height keeping the aspect
	 * ratio, and encodes it with ImageEncoder. An encoding failure gives an empty array, and a
	 * null snapshot gives the bytes of the slide icon.
	 */
	public final byte[] captureThumbnail() throws IOException {
		final SnapshotParameters snapshotParams = new SnapshotParameters();
		final BoundingBox viewBounds = this.getViewport();
		snapshotParams.setViewport(new Rectangle2D(viewBounds.getMinX(), viewBounds.getMinY(), viewBounds.getWidth(), viewBounds.getHeight()));
		
		final Image image = this.canvas.snapshot(snapshotParams, null);
		if (image != null) {
			try {
				final ImageView imageView = new ImageView(image);
				imageView.setPreserveRatio(true);
				imageView.setFitHeight(GalleryPresenter.IMAGE_HEIGHT);
				WritableImage scaledImage = imageView.snapshot(null, null);
				ImageEncoder encoder = new ImageEncoder(scaledImage, true);
				return encoder.encode();
			} catch (Exception e) {
				return new byte[0];
			}
		} else {
			final InputStream is = getClass().getResourceAsStream("/img/slide.png");
			return SlideView.readBytes(is);
		}
	}
	
	/**
	 * Reads 1024-byte chunks until end of stream, and try-with-resources closes the stream passed
	 * in when reading ends.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		try (in) {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
		    final byte[] buffer = new byte[1024];
		    int len;
		    while ((len = in.read(buffer)) != -1) {
		      os.write(buffer, 0, len);
		    }
		    return os.toByteArray();
		}
	}
	
	/**
	 * Turns the scroll values into the pixel offset of the visible area. Example: content width
	 * 2000, viewport 500, hmin 0, hmax 1, hvalue 0.5 gives hoffset 1500*0.5 = 750. Content no
	 * larger than the viewport gives offset 0.
	 */
	private BoundingBox getViewport() {
	    final double hmin = scrollPane.getHmin();
	    final double hmax = scrollPane.getHmax();
	    final double hvalue = scrollPane.getHvalue();
	    final double contentWidth = canvas.getLayoutBounds().getWidth();
	    final double viewportWidth = scrollPane.getViewportBounds().getWidth();
	    final double hoffset = Math.max(0.0, contentWidth - viewportWidth) * (hvalue - hmin) / (hmax - hmin);
	    
	    final double vmin = scrollPane.getVmin();
	    final double vmax = scrollPane.getVmax();
	    final double vvalue = scrollPane.getVvalue();
	    final double contentHeight = canvas.getLayoutBounds().getHeight();
	    final double viewportHeight = scrollPane.getViewportBounds().getHeight();
	    final double voffset = Math.max(0.0, contentHeight - viewportHeight) * (vvalue - vmin) / (vmax - vmin);
	    
	    return new BoundingBox(hoffset, voffset, viewportWidth, viewportHeight);
	}

	public final String getBackgroundColor() {
		return slideData.getBackgroundColor();
	}

	public final void setBackgroundColor(String backgroundColor) {
		slideData.setBackgroundColor(backgroundColor);
	}
}
