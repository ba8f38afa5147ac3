/*
 * Manages an ordered deck of SlideView slides, shown in an HBox strip, and one current slide that
 * receives editing calls such as duration, scroll position, undo and background colour. Playback
 * is driven jointly by play and slidePlayed. play starts either the current slide's scroll
 * animation or a transition to the next slide. slidePlayed moves the current slide forward and
 * calls play again until checkRepeat refuses. The playing, looping and repeatCount fields and the
 * optional screen capturer carry state between those calls, and stop or checkRepeat resets it.
 * save and open turn the deck into and out of a MicroPaintDto through Jackson. save, export and
 * setBackgroundMusic send data to AnimationService and report each asynchronous response as a
 * Toast.
 */
package com.jalderel.animation.slide;

import util.AnimationFileWriter;
import i18n.BundleProvider;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.AudioRecordingService;
import com.gluonhq.charm.down.plugins.AudioService;
import com.gluonhq.charm.down.plugins.BackgroundMusicService;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Alert;
import com.gluonhq.charm.glisten.control.Toast;

import anchor.AnchorType;
import action.ActionType;
import canvas.SlideDocument;
import service.AnimationService;
import response.ResponseCallback;
import status.ResponseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.SequentialTransition;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class SlideContainer extends BorderPane implements SlideDocument {
	
	private AnchorPane canvas;
	private ScrollPane scrollPane;
	/**
	 * Kept in the same order as slideBox's children; every add or remove below updates both.
	 */
	private final List<SlideView> slides = new ArrayList<>();
	/**
	 * Null until addSlide, open, load or reset selects a slide; the delegating setters and getters
	 * below skip or fall back to defaults while it is null.
	 */
	private SlideView currentSlide;
	private HBox slideBox;
	/**
	 * Non-null only from a looping autoSave play until releaseCapture, which keeps the produced
	 * file path in captureFile.
	 */
	private ScreenCapturer capturer = null;
	private final ResourceBundle resources = BundleProvider.getBundle();
	/**
	 * Set on a first-launch play; a second first-launch play returns at once while it is true.
	 */
	private boolean playing = false;
	private boolean finished = false;
	private boolean looping = false;
	/**
	 * Counts continuation steps. checkRepeat allows values 0 through 30, so at most 31 steps run
	 * before playback resets.
	 */
	private int repeatCount = 0;

	/**
	 * Saved with the document, replaced by open and emptied by load and reset.
	 */
	private Set<AnchorBindDto> bindings = new HashSet<>();
	private String fileName = null;
	/**
	 * Path of the last finished screen capture; export refuses to run without it.
	 */
	private String captureFile = null;
	/**
	 * Bare file name resolved against AnimationApplication.getRootDir(); only played during
	 * looping playback.
	 */
	private String backgroundMusic = null;
	/**
	 * Zero means unset: save writes 1 instead, and open and load apply 1 to the canvas.
	 */
	private double scaleX, scaleY;
	
	/**
	 * Animation started by the latest play, so stop can halt it.
	 */
	private Animation timeline = null;

	/**
	 * Must be called, together with setSlideBox, before addSlide, open, load or reset, because
	 * each SlideView is built over this canvas and scroll pane.
	 */
	public void setCanvas(AnchorPane theCanvas, ScrollPane scrollPane) {
		this.canvas = theCanvas;
		this.scrollPane = scrollPane;
		System.setProperty("com.gluonhq.charm.down.debug", "true");
	}
	
	public void setSlideBox(HBox slideBox) {
		this.slideBox = slideBox;
	}
	
	@Override
	public void putEntry(String id, ActionType actionType) {
		// id and actionType are ignored; any entry only refreshes the current slide.
		currentSlide.refresh();
	}

	@Override
	public void bindPair(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType) {
		bindings.add(new AnchorBindDto(sourceId, sourceType.name(),
				targetId, targetType.name()));
	}

	@Override
	public Set<AnchorBindDto> getAnchors() {
		return bindings;
	}

	@Override
	public SlideView addSlide() {
		SlideView slide = new SlideView(this, canvas, scrollPane);
		// A new slide starts at the viewport's present scroll position.
		slide.setScrollPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
		slideBox.getChildren().add(slide);
		slides.add(slide);
		// false: the slide becomes current without refreshing the other slides.
		setSlideWithRefresh(slide, false);
		slide.refresh(); // the new slide starts with the canvas as it is
		return slide;
	}

	@Override
	public void deleteCurrentSlide() {
		if (currentSlide != null) {
			deleteSlide(currentSlide);
		}
	}
	
	@Override
	public void deleteSlide(SlideView singleSlide) {
		// The deck always keeps at least one slide, so deleting the only slide does nothing.
		if(slides.size() <= 1) {
			return;
		}
		SlideView nextSlide = null;
		int pos = -1;
		// The slide after the deleted one is preferred, and the one before it is used when the
		// last slide is deleted. For [A,B,C], deleting C selects B and deleting A selects B. A
		// slide not in the list leaves nextSlide null, so no slide ends up current.
		if((pos = slides.indexOf(singleSlide)) != -1 && pos < (slides.size() - 1)) {
			nextSlide = slides.get(pos + 1);
		}else if(pos == (slides.size() - 1)) {
			nextSlide = slides.get(pos - 1);
		}
		slides.remove(singleSlide);
		slideBox.getChildren().remove(singleSlide);
		setSlideWithRefresh(nextSlide, true);
	}
	
	public void appendSlide() {
		addSlide();
	}
	
	@Override
	public void setSlideWithRefresh(SlideView singleSlide, boolean refresh) {
		currentSlide = singleSlide;
		for(SlideView slide: slides){
			// Identity comparison: exactly the given slide is marked current, and all others are
			// told they are not.
			slide.apply(slide == singleSlide, refresh);
		}
	}
	
	/**
	 * @param first, set true if it is first launch
	 * @param looping, set true to play from the first slide with background music
	 * @param autoSave, set true if you want to save animating as screencapture
	 */
	@Override
	public void play(boolean first, boolean looping, boolean autoSave) {
		// Each pass either starts one animation and breaks, returns early, or reaches the end of
		// the deck. Only then, if checkRepeat allows, does it rewind to slide 0 and run again with
		// first false.
		while(true) {
			AudioService audioService = Services.get(AudioService.class).orElse(null);
			// Looping play always begins from the first slide, on every pass.
			if(looping) {
				if(slides.size() > 0) {
					setSlideWithRefresh(slides.get(0), true);
				}
			}
			if(audioService != null) {
				// Stops any voice still playing from the previous slide before the next one can
				// start.
				audioService.stopPlay();
			}
			if (first) {
				if (playing) {
					return;
				}
				this.looping = looping;
				playing = true;
				if(looping && autoSave) {
					capturer = new ScreenCapturer();
					// Capture only starts once the document has a file name, because
					// getCaptureName derives the capture name from it.
					if(fileName != null && !fileName.trim().equals("")) {
						capturer.startCapture(getCaptureName(), canvas, scrollPane);
					}
				}

				// isPlainFileName keeps the music name inside the root directory.
				if(looping && backgroundMusic != null && !backgroundMusic.trim().equals("") && isPlainFileName(backgroundMusic)) {
					File dest = new File(AnimationApplication.getRootDir(), backgroundMusic);
					// A missing music file is downloaded, written to disk and then played inside
					// the callback. An existing file plays at once.
					if(!dest.exists()) {
						AnimationService.getInstance().downloadMusic(dest.getName(), response -> {
							if(response == null) {
								Toast toast = new Toast(resources.getString("response.fail.null"));
								toast.show();
								return;
							}
							if(response.getStatus() == ResponseStatus.FAIL) {
								Toast toast = new Toast(response.getMessage());
								toast.show();
								return;
							}
							if(response.getStatus() == ResponseStatus.NOTLOGIN) {
								MobileApplication.getInstance().switchView("home");
								Toast toast = new Toast(resources.getString("response.fail.notlogin"));
								toast.show();
								return;
							}
							try {
								// Written through try-with-resources so the stream is closed
								// before the background music service opens the file.
								try(FileOutputStream fos = new FileOutputStream(dest)) {
									fos.write(response.getData());
								}
								Services.get(BackgroundMusicService.class).ifPresent(s -> s.startPlay(dest));
							}catch(Exception e) {
								e.printStackTrace();
								Toast toast = new Toast(e.getMessage());
								toast.show();
							}
						});
					}else {
						Services.get(BackgroundMusicService.class)
						.ifPresent(s -> {
							s.startPlay(dest);
						});
					}
				}
			}
			
			SlideView nextSlide = null;
			// On first launch the current slide itself is voiced and animated. Later passes use
			// the slide after it, or null when the current slide is last or absent.
			if (first) {
				nextSlide = currentSlide;
			} else {
				int pos = -1;
				if ((pos = slides.indexOf(currentSlide)) != -1 && pos < (slides.size() - 1)) {
					nextSlide = slides.get(pos + 1);
				}
			}
			
			if(nextSlide != null && audioService != null){
				if(nextSlide.loadVoice(false) != null) { //whether there is loaded voice
					String voice = nextSlide.loadVoice(true);
					// The voice name must be a bare file name before it is resolved in the root
					// directory.
					if(voice != null && isPlainFileName(voice)) {
						File dest = new File(AnimationApplication.getRootDir(), voice);
						audioService.startPlay(dest);
					}
				}
			}
			
			if (first) {
				// First launch animates the current slide's own scroll. Later passes animate a
				// transition from the current slide to the next one. Either way the result is kept
				// in timeline for stop.
				timeline = currentSlide.animateScroll(scrollPane, true);
				break;
			}
			if (nextSlide != null) {
				timeline = currentSlide.transitionTo(nextSlide, scrollPane, true);
				break;
			}
			
			//release capture
			releaseCapture();
			
			if(!checkRepeat(first)) {
				break;
			}
			playing = false;
			setSlideWithRefresh(slides.get(0), true);
			// The repeat pass runs with the looping field cleared, so the next end of the deck
			// stops unless other state changes.
			looping = false;
			first = false;
		}
	}
	
	@Override
	public void slidePlayed(boolean first) {
		int pos = -1;
		if((pos = slides.indexOf(currentSlide)) != -1 && pos < (slides.size() - 1)) {
			if(!first) {
				setSlideWithRefresh(slides.get(pos + 1), true);
			}
			if(checkRepeat(first)) {
				play(false, false, false);
				return;
			}
		}else {
			//release capture
			releaseCapture();

			// At the end of the deck, the capture is released first, and playback restarts at
			// slide 0 only if checkRepeat allows.
			if(checkRepeat(first)) {
				playing = false;
				setSlideWithRefresh(slides.get(0), true);
				play(false, false, false);
			}
		}
	}
	
	private boolean checkRepeat(boolean first) {
		// Continuing needs a first launch or the looping flag, at most 31 allowed calls
		// (repeatCount 0..30), and two or more slides. Any failure resets all playback state.
		if((first || looping) && (repeatCount <= 30 && slides.size() >= 2)){
			repeatCount ++;
			return true;
		}else {
			playing = false;
			finished = false;
			looping = false;
			repeatCount = 0;
			
			//release capture
			releaseCapture();
			return false;
		}
	}

	private void releaseCapture() {
		// Keeps the capture's file path for export and drops the capturer so a later play starts a
		// new one.
		if(capturer != null) {
			capturer.stopCapture();
			captureFile = capturer.getCaptureFile();
			capturer = null;
		}
	}
	
	public boolean save(String name, File dest) {
		try {
			// fileName is set before writing, so later captures are named after this file even if
			// the write fails.
			this.fileName = dest.getName();
			((Stage) getScene().getWindow()).setTitle(dest.getName() + " - " +resources.getString("drawer.head.title"));
			
			List<SlideDto> slideDtos = new ArrayList<>();
			for(SlideView slide: slides) {
				// Slides with no objects are left out, so the saved slide count can be smaller
				// than the deck.
				if(!slide.hasObjects()) {
					continue;
				}
				slideDtos.add(slide.getSlideData());
			}
			MicroPaintDto microPaintDto = new MicroPaintDto(slideDtos);
			microPaintDto.setScaleX(scaleX == 0 ? 1 : scaleX);
			microPaintDto.setScaleY(scaleY == 0 ? 1 : scaleY);
			microPaintDto.setBindings(bindings);
			microPaintDto.setBackgroundMusic(backgroundMusic);
			
			// add vh
			microPaintDto.calculateStartVH();
			
			ObjectMapper objectMapper = new ObjectMapper();
			String content = objectMapper.writeValueAsString(microPaintDto);
			
			try(OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8")) {
				ow.write(content);
			}
			microPaintDto.deStandardize();
			
			// Uploading happens only with a non-empty thumbnail. The just-written file is read
			// back and sent with it. The returned true reflects only the local write, because the
			// upload result arrives later as a Toast.
			byte[] screenShot = currentSlide.captureThumbnail();
			if(screenShot != null && screenShot.length > 0) {
				byte[] ffxml = SlideView.readBytes(new FileInputStream(dest));
				AnimationService.getInstance().saveAnimation(name, ffxml, screenShot, response -> {
					if(response == null) {
						Toast toast = new Toast(resources.getString("response.fail.null"));
						toast.show();
						return;
					}
					if(response.getStatus() == ResponseStatus.FAIL) {
						Toast toast = new Toast(response.getMessage());
						toast.show();
						return;
					}
					if(response.getStatus() == ResponseStatus.NOTLOGIN) {
						MobileApplication.getInstance().switchView("home");
						Toast toast = new Toast(resources.getString("response.fail.notlogin"));
						toast.show();
						return;
					}
					
					Toast toast = new Toast(resources.getString("response.success.saveanimation"));
					toast.show();
				});
			}
			return true;
		}catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void open(File file) {
		this.fileName = file.getName();
		((Stage) getScene().getWindow()).setTitle(file.getName() + " - " +resources.getString("drawer.head.title"));
		MicroPaintDto microPaintDto = null;
		// On a read failure the current deck is left untouched.
		if((microPaintDto = AnimationFileWriter.read(file)) == null) {
			new Toast("打开文件出错").show();
			return;
		}
		
		slideBox.getChildren().clear();
		slides.clear();
		captureFile = null;
		bindings = microPaintDto.getBindings(); // before the slides load, which glue the bound anchors

		SlideView firstSlide = null;
		for(SlideDto slideDto: microPaintDto.getSlides()){
			SlideView slide = new SlideView(this, canvas, scrollPane);
			slide.setObjects(slideDto.getChildren());
			slide.setDuration(slideDto.getDuration());
			slide.setVoiceFileName(slideDto.getVoiceFileName());
			slide.setScrollPosition(slideDto.getVvalue(), slideDto.getHvalue());
			slide.setSubAnimationTimes(slideDto.getSubAnimationTimes());
			slide.setBackgroundColor(slideDto.getBackgroundColor());
			slideBox.getChildren().add(slide);
			slides.add(slide);
			// Each loaded slide is made current in turn while loading; afterwards the first slide
			// is selected again.
			setSlideWithRefresh(slide, true);
			if(firstSlide == null) {
				firstSlide = slide;
			}
		}
		if(firstSlide != null) {
			setSlideWithRefresh(firstSlide, true);
		}
		
		scaleX = microPaintDto.getScaleX();
		scaleY = microPaintDto.getScaleY();
		microPaintDto.getTotalDuration();
		// A zero scale in the file is applied to the canvas as 1.
		canvas.setScaleX(scaleX == 0 ? 1 : scaleX);
		canvas.setScaleY(scaleY == 0 ? 1 : scaleY);
		
		bindings = microPaintDto.getBindings();
		
		backgroundMusic = microPaintDto.getBackgroundMusic();
	}

	/**
	 * Same slide rebuild as open, but from a DraggableAnimationDto. It leaves fileName,
	 * captureFile, backgroundMusic and the window title unchanged and empties bindings instead of
	 * loading them.
	 */
	public void load(DraggableAnimationDto animationDto) {
		if(animationDto == null) {
			new Toast("打开文件出错").show();
			return;
		}
		slideBox.getChildren().clear();
		slides.clear();
		bindings.clear();

		SlideView firstSlide = null;
		for(SlideDto slideDto: animationDto.getSlides()){
			SlideView slide = new SlideView(this, canvas, scrollPane);
			slide.setObjects(slideDto.getChildren());
			slide.setDuration(slideDto.getDuration());
			slide.setVoiceFileName(slideDto.getVoiceFileName());
			slide.setScrollPosition(slideDto.getVvalue(), slideDto.getHvalue());
			slide.setSubAnimationTimes(slideDto.getSubAnimationTimes());
			slide.setBackgroundColor(slideDto.getBackgroundColor());
			slideBox.getChildren().add(slide);
			slides.add(slide);
			setSlideWithRefresh(slide, true);
			if(firstSlide == null) {
				firstSlide = slide;
			}
		}
		if(firstSlide != null) {
			setSlideWithRefresh(firstSlide, true);
		}
		
		scaleX = animationDto.getScaleX();
		scaleY = animationDto.getScaleY();
		animationDto.getTotalDuration();
		canvas.setScaleX(scaleX == 0 ? 1 : scaleX);
		canvas.setScaleY(scaleY == 0 ? 1 : scaleY);
	}
	
	/**
	 * Starts a new document with one empty slide at the current scroll position and clears its
	 * name, music, capture and bindings.
	 */
	public void reset() {
		fileName = null;
		backgroundMusic = captureFile = null;
		((Stage) getScene().getWindow()).setTitle(resources.getString("drawer.head.title"));
		slideBox.getChildren().clear();
		slides.clear();
		bindings.clear();

		SlideView slide = new SlideView(this, canvas, scrollPane);
		slide.setScrollPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
		slide.setObjects(new ArrayList<>());
		slideBox.getChildren().add(slide);
		slides.add(slide);
		setSlideWithRefresh(slide, true);
	}

	public boolean export() {
		// Export needs a capture from a looping autoSave play and a file name from save or open.
		if(captureFile == null || captureFile.trim().equals("") || fileName == null || fileName.trim().equals("")) {
			Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR, resources.getString("dialog.export.noimages"));
			alert.showAndWait();
			return false;
		}

		// One entry per slide, in deck order. Each entry is either the slide's voice name or a
		// placeholder of its getDurationMillis value plus ".zero". For three slides with only the
		// middle one voiced as "v.wav" and a value of 2000 each, the list is
		// ["2000.zero","v.wav","2000.zero"].
		ArrayList<String> audios = new ArrayList<>();
		boolean hasVoice = false;
		for(SlideView slide: slides) {
			if(slide.loadVoice(false) == null) {
				audios.add(slide.getDurationMillis() + ".zero");
				continue;
			}
			String voice = slide.loadVoice(true);
			if(voice != null && !voice.trim().equals("")) {
				audios.add(voice);
				hasVoice = true;
			}else {
				audios.add(slide.getDurationMillis() + ".zero");
			}
		}
		// The list is emptied only when no slide has a voice and there is no background music.
		if(!hasVoice) { //if there aren't any voice files, then clear all
			if(backgroundMusic == null || backgroundMusic.trim().equals("")) { // no background music
				audios.clear();
			}
		}
		
		try {
			final ResponseCallback<String> callback = response -> {
				if(response == null) {
					Toast toast = new Toast(resources.getString("response.fail.null"));
					toast.show();
					return;
				}

				if(response.getStatus() == ResponseStatus.FAIL) {
					Toast toast = new Toast(response.getMessage());
					toast.show();
					return;
				}
				
				if(response.getStatus() == ResponseStatus.NOTLOGIN) {
					MobileApplication.getInstance().switchView("home");
					Toast toast = new Toast(resources.getString("response.fail.notlogin"));
					toast.show();
					return;
				}
				
				if(response.getData() == null) {
					Toast toast = new Toast(resources.getString("response.fail.null"));
					toast.show();
					return;
				}
				// Response data "1" means the export was accepted, "-1" means it was refused for
				// another user's animation, and any other value is a failure.
				if(response.getData().equals("1")) {
					Toast toast = new Toast("导出成功，请到首页下载视频");
					toast.show();
					return;
				}
				if(response.getData().equals("-1")) {
					Toast toast = new Toast("导出失败，您不能导出别人的动画");
					toast.show();
					return;
				}
				Toast toast = new Toast("导出失败，请重试");
				toast.show();
			};
			
			String bg = backgroundMusic == null ? "" : backgroundMusic;
			
			byte[] cap = SlideView.readBytes(new FileInputStream(captureFile));
			
			// large captures are sent as a file
			if(cap.length > 4 * 1024 * 1024) {
				System.out.println("cap file size: " + cap.length);
				AnimationService.getInstance().exportVideoFile(new File(captureFile), getCaptureName(), audios, bg, callback);
			}else {
				AnimationService.getInstance().exportVideo(getCaptureName(), cap, audios, bg, callback);
			}
			// true only means the request was sent; the server's result arrives later in callback.
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			Toast toast = new Toast("导出失败" + e.getMessage());
			toast.show();
			return false;
		}
	}

	@Override
	public void setDuration(double duration) {
		if(currentSlide != null) {
			currentSlide.setDuration(duration);
		}
	}

	@Override
	public double getDuration() {
		// A missing slide or a zero duration reports a default of 2.
		if(currentSlide == null || currentSlide.getDuration() == 0) {
			return 2;
		}else {
			return currentSlide.getDuration();
		}
	}

	@Override
	public void setScrollPosition(double vvalue, double hvalue) {
		if(currentSlide != null) {
			currentSlide.setScrollPosition(vvalue, hvalue);
		}
	}

	@Override
	public void startRecording() {
		System.out.println("start to record voice");
		if(currentSlide == null) {
			return;
		}
		
		// Android and desktop record through AudioService into a timestamp-named .wav that is set
		// as the slide's voice first. Other platforms use AudioRecordingService chunk files.
		if(Platform.isAndroid() || Platform.isDesktop()) {
			AudioService audioService = Services.get(AudioService.class).orElse(null);
			if(audioService == null) {
				return;
			}
			
			String fileName = System.currentTimeMillis() + ".wav";
			currentSlide.setVoiceFileName(fileName);
			
			File dest = new File(AnimationApplication.getRootDir(), fileName);
			audioService.startRecord(dest);
			if(Platform.isDesktop()) {
				// Each added chunk sets the duration of whichever slide is current when the chunk
				// arrives.
				audioService.getAudioChunkFiles().addListener((ListChangeListener<String>) change -> {
					while(change.next()) {
						if(change.wasAdded()) {
							for(String f: change.getAddedSubList()) {
								currentSlide.loadVoiceDuration(f, duration -> {
									currentSlide.setDuration(duration);
									
									// The Toast is posted through runLater so it is shown on the
									// JavaFX application thread.
									javafx.application.Platform.runLater(() -> {
										Toast toast = new Toast(resources.getString("dialog.recordDuration.text") + currentSlide.getDuration() + resources.getString("dialog.recordDuration.second"));
										toast.show();
									});
								});
							}
						}
					}
				});
			}
		}else {
			Services.get(AudioRecordingService.class).ifPresent(audio -> {
				audio.clearAudioFolder();
				
				audio.getAudioChunkFiles().addListener((ListChangeListener<String>) change -> {
					while(change.next()) {
						if(change.wasAdded()) {
							for(String f: change.getAddedSubList()) {
								File source = new File(audio.getAudioFolder(), f);
								File dest = new File(AnimationApplication.getRootDir(), f);
								// A chunk that cannot be moved into the root directory is skipped,
								// so its duration is never applied.
								if(!source.renameTo(dest)) {
									continue;  // failure
								}
								currentSlide.loadVoiceDuration(f, duration -> {
									currentSlide.setDuration(duration);
									
									javafx.application.Platform.runLater(() -> {
										Toast toast = new Toast(resources.getString("dialog.recordDuration.text") + currentSlide.getDuration() + resources.getString("dialog.recordDuration.second"));
										toast.show();
									});
								});
							}
						}
					}
				});
				audio.startRecording(8000, 8, 1, 60);
			});
		}
	}

	@Override
	public void stopRecording() {
		System.out.println("end to record voice");
		
		if (Platform.isAndroid() || Platform.isDesktop()) {
			AudioService audioService = Services.get(AudioService.class).orElse(null);
			if(audioService != null) {
				audioService.endRecord();
				if(Platform.isAndroid()) {
					// On Android the duration is read from the finished voice file, and nothing
					// happens if that file does not exist.
					File f = new File(AnimationApplication.getRootDir(), currentSlide.loadVoice(false));
					if(!f.exists()) {
						return;
					}
					currentSlide.loadVoiceDuration(currentSlide.loadVoice(false), duration -> {
						currentSlide.setDuration(duration);
						javafx.application.Platform.runLater(() -> {
							Toast toast = new Toast(resources.getString("dialog.recordDuration.text") + currentSlide.getDuration() + resources.getString("dialog.recordDuration.second"));
							toast.show();
						});
					});
				}
			}
			return;
		}
		
		Services.get(AudioRecordingService.class)
				.ifPresent(recordingService -> {
					// Stops only when a recording is in progress.
					if (recordingService.recordingProperty().get()) {
						recordingService.stopRecording();
					}
				});
	}
	
	@Override
	public void undo() {
		if(currentSlide != null) {
			currentSlide.undo();
		}
	}

	@Override
	public void redo() {
		if(currentSlide != null) {
			currentSlide.redo();
		}
	}

	@Override
	public void restoreObject(String id) {
		if(currentSlide != null) {
			currentSlide.restoreObject(id);
		}
	}
	
	@Override
	public SlideView previousSlide(SlideView theSlide) {
		int pos = -1;
		// Returns null for the first slide and for a slide not in the deck.
		if((pos = slides.indexOf(theSlide)) > 0) {
			return slides.get(pos - 1);
		}
		return null;
	}

	@Override
	public void stop() {
		playing = false;
		finished = false;
		looping = false;
		repeatCount = 0;
		releaseCapture();
		
		if(timeline != null) {
			timeline.stop();
			timeline = null;
		}
		Services.get(AudioService.class)
			.ifPresent(s -> {
				s.stopPlay();
			});
		
		Services.get(BackgroundMusicService.class)
			.ifPresent(s -> {
				s.stopPlay();
			});
	}

	@Override
	public void setVoice(File file) {
		// Only the slide's duration is updated from the named file; the slide's voice name is not
		// changed here.
		currentSlide.loadVoiceDuration(file.getName(), duration -> {
			currentSlide.setDuration(duration);
		});
	}

	@Override
	public void setBackgroundMusic(File file) {
		// The name is stored even when the file is missing; in that case nothing is uploaded.
		backgroundMusic = file.getName();
		try {
			if(!file.exists()) {
				return;
			}
			AnimationService.getInstance().uploadMusic(backgroundMusic, SlideView.readBytes(new FileInputStream(file)), response -> {
				if(response == null) {
					Toast toast = new Toast(resources.getString("response.fail.null"));
					toast.show();
					return;
				}
				if(response.getStatus() == ResponseStatus.FAIL) {
					Toast toast = new Toast(response.getMessage());
					toast.show();
					return;
				}if(response.getStatus() == ResponseStatus.NOTLOGIN) {
					MobileApplication.getInstance().switchView("home");
					Toast toast = new Toast(resources.getString("response.fail.notlogin"));
					toast.show();
					return;
				}
				// On success the server's data string is shown as the Toast text.
				Toast toast = new Toast(response.getData());
				toast.show();
			});
		}catch(Exception e) {
			Toast toast = new Toast(e.getMessage());
			toast.show();
		}
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public void setSubAnimationTimes(int subAnimationTimes) {
		if(currentSlide != null) {
			currentSlide.setSubAnimationTimes(subAnimationTimes);
		}
	}

	@Override
	public int getSubAnimationTimes() {
		if(currentSlide == null || currentSlide.getSubAnimationTimes() == 0) {
			return 1;
		}else {
			return currentSlide.getSubAnimationTimes();
		}
	}

	/**
	 * Only stores the values; they reach the canvas on open or load and are written by save.
	 */
	public void setScale(double scaleX, double scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	private String getCaptureName() {
		// Removes every ".ffxml" occurrence, so "demo.ffxml" gives "demo". Returns null when there
		// is no file name.
		return (fileName != null && !fileName.trim().equals("")) ? fileName.replace(".ffxml", "") :  null;
	}

	private static boolean isPlainFileName(String name) {
		// True only for a name with no directory part. "a.mp3" passes, while "../a.mp3" fails
		// because getName returns "a.mp3". "." and ".." are rejected explicitly.
		return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
	}

	/**
	 * Builds one sequence: the first slide's scroll animation, then each transition from slide i-1
	 * to slide i. An empty deck gives an empty SequentialTransition.
	 */
	public Animation buildTimeline() {
		SequentialTransition st = new SequentialTransition();
		if(slides.size() > 0) {
			setSlideWithRefresh(slides.get(0), true); // each play starts again from the first slide
		}
		for(int i = 0 ; i < slides.size(); i ++) {
			Animation animation;
			if(i == 0) {
				animation = slides.get(i).animateScroll(scrollPane, false);
			}else {
				animation = slides.get(i - 1).transitionTo(slides.get(i), scrollPane, false);
			}
			if(animation != null) { // null: nothing to animate
				st.getChildren().add(animation);
			}
		}
		return st;
	}

	public void setSlideBackground(String backgroundColor) {
		if(currentSlide != null) {
			currentSlide.setBackgroundColor(backgroundColor);
		}
	}

	@Override
	public Color getBackgroundColor() {
		if(currentSlide != null) {
			return Color.web(currentSlide.getBackgroundColor());
		}
		// With no current slide the colour falls back to PALEGOLDENROD; otherwise the slide's
		// stored string is parsed by Color.web.
		return Color.web("PALEGOLDENROD");
	}
}
