package app.animation;

import action.ActionType;
import anchor.AnchorPoint;
import anchor.CanvasPoint;
import canvas.SlideDocument;
import com.jalderel.animation.FontSizeTransition;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * DraggableText contains a modifiable text (by double clicking). 
 * This class combines a text node with a text field editor and adds listeners to handle double clicking.
 *
 */
public final class DraggableText extends DraggableObject {

	private final FontWeight fontWeight = FontWeight.BOLD;
	private final FontPosture fontPosture = FontPosture.REGULAR;

	private final DoubleProperty xProperty;
	private final DoubleProperty yProperty;
	final Text textNode;
	private final TextField editor;
	
	private Paint textPaint = Color.BLUE;
	private double textWidth = 5;
	
	/**
	 * Constructor 
	 * 
	 * @param handler The document this node belongs to
	 * @param x initial x-position 
	 * @param y initial y-position 
	 */
	public DraggableText(SlideDocument handler, final DoubleProperty x, final DoubleProperty y) {
		super();
		this.handler = handler;
		this.xProperty = x;
		this.yProperty = y;
		// The marker's visibility follows the inherited selected property, so it shows only while
		// this node is selected.
		centerMarker = new CanvasPoint(this, Color.LIGHTYELLOW, this.xProperty.get(), this.yProperty.get());
		centerMarker.visibleProperty().bind(selected);

		textNode = new Text();
		textNode.setX(this.xProperty.get());
		textNode.setY(this.yProperty.get());
		
		editor = new TextField("");
		editor.setText(bundle.getString("draggableText.text.defaultString"));
		// The text node has no text of its own. It mirrors the editor, so every later text change
		// (editing, animation end, fromDto) goes through editor.setText.
		textNode.textProperty().bind(editor.textProperty());
		
		// This listener re-applies the stored paint and width whenever a new font arrives whose
		// size is not four times textWidth, or whose family is the fixed family. That rebuilds the
		// font from textWidth, so with textWidth 5 the size is set back to 20.
		textNode.fontProperty().addListener( (observable, oldFont, newFont)->{
			if (newFont.getSize() != textWidth*4 || newFont.getFamily().equals("Microsoft YaHei")) {
				applyBorder(textPaint,textWidth,false);
			}			
		});

		// The editor follows the text's x exactly. When y changes, it is placed 50 units below the
		// new y, while the first placement further down uses y unchanged.
		xProperty.addListener((observable, oldValue, newValue)->editor.setLayoutX(xProperty.get()));
		yProperty.addListener((observable, oldValue, newValue)->editor.setLayoutY(yProperty.get()+50));
	
		editor.setLayoutX(this.xProperty.get());
		editor.setLayoutY(this.yProperty.get());
		// Pressing Enter commits the edit. The editor hides, a TEXT entry keyed by this node's id
		// goes to the document, and the font and paint are re-applied because the text may have
		// changed.
		editor.setOnKeyPressed((event) -> {
			if (event.getCode().equals(KeyCode.ENTER)) {
				editor.setVisible(false);
				handler.putEntry(this.getId(),ActionType.TEXT);
				applyBorder(textPaint,textWidth,false);
				event.consume();
			}
		});
		editor.setVisible(false);		
		
		// Because the text position is bound, later moves must go through xProperty and yProperty,
		// as setBounds and onAnimationEnd do.
		textNode.xProperty().bind(this.xProperty);
	    textNode.yProperty().bind(this.yProperty);

	    
		// The inherited center tracks the text's baseline origin, not the middle of its bounds.
		centerX.bind(this.xProperty);
		centerY.bind(this.yProperty);
		// The editor is added last so that, when shown, it is drawn above the text and the marker.
		getChildren().addAll(textNode, centerMarker,editor);
		initView();
		linkedNode = this;
		// The random id set here is the key passed to handler.putEntry when an edit is committed.
		this.setId(UUID.randomUUID().toString());
	}

	@Override
	protected final void initView() {
		super.initView();
		textNode.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Only a primary-button double click opens the editor. It takes focus with all
				// text selected, so typing replaces the text.
				if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
					editor.setVisible(true);
					editor.requestFocus();
					editor.selectAll();
					applyBorder(textPaint,textWidth,false);
					event.consume();
				}
			}
		});
	}

	@Override
	public final boolean hitTest(final MouseEvent event, Point2D screenCoords) {
		// A click that misses this node while the editor is open commits the edit the same way
		// Enter does.
		boolean isMe = super.hitTest(event, screenCoords);
		if (!isMe && editor.isVisible()==true)
		{
			editor.setVisible(false);
			textNode.setVisible(true);

			handler.putEntry(this.getId(),ActionType.TEXT);
			applyBorder(textPaint,textWidth,false);
		}
		return isMe;
		
	}	

	
	@Override
	public final void applyBorder(Paint value, double width, boolean change) {
		// Paint and width are stored so the font listener, edit commits and animations can
		// re-apply them later. The font size is always four times the width, so width 5 gives size
		// 20.
		this.textPaint = value;
		this.textWidth = width;
		textNode.setFill(value);
		textNode.setFont(Font.font("Microsoft YaHei", fontWeight, fontPosture, width*4));
		super.applyBorder(value, width,change);
	}

	@Override
	public final AnchorPoint anchorFor(String type) {
		// Text exposes no anchor points, so callers get null for every type.
		return null;
	}

	@Override
	public final void connectAnchor(String type, AnchorPoint anchor) {
		// text has no anchors
	}
	

	@Override
	public final void applyFill(Paint value, double width, boolean change) {
		// For text, fill and border are the same thing: both set the text colour and the font
		// size.
		applyBorder(value, width, change);
	}

	@Override
	public final Node getNode() {
		return textNode;
	}
	
	@Override
	public final DraggableObjectDto getDto() {
		// The dto captures the current position and text. writeTo adds the inherited state.
		DraggableTextDto dto = new DraggableTextDto(xProperty.get(), yProperty.get(), textNode.getText());
		writeTo(dto);
		return dto;
	}

	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, final DraggableObjectDto dto,
			Duration time, int subTimes) {
		// A dto of any other type yields an empty list, so nothing animates.
		ArrayList<Animation> tls = new ArrayList<Animation>();
		if (!(dto instanceof DraggableTextDto)) {
			return tls;
		}

		final Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base;
		base = buildBaseTransitions(preDod, dto, time, subTimes);

		List<KeyValue> keyValueList = base.getKey().getKey();
		List<Transition> transitionList = base.getKey().getValue();

		if (transitionList != null) {
			tls.addAll(transitionList);
		}

		PathTransition pathTransition = base.getValue().getKey();
		Timeline rotateTransition = base.getValue().getValue();

		final DraggableTextDto tdto = (DraggableTextDto) dto;
		List<KeyValue> keyValuePosList = new ArrayList<>();
		// Position key values are built only when the target start point differs from the current
		// one.
		if (xProperty.get() != tdto.getStartX() || yProperty.get() != tdto.getStartY()) {
			keyValuePosList.add(new KeyValue(xProperty, tdto.getStartX()));
			keyValuePosList.add(new KeyValue(yProperty, tdto.getStartY()));
		}

		// A path transition takes priority, then a rotate timeline. Only when neither exists are
		// the position key values merged into the key frame. So with a rotate timeline and no
		// path, the position change is not added here.
		if (pathTransition == null) {
			if (rotateTransition != null) {
				tls.add(rotateTransition);
			} else {
				keyValueList.addAll(keyValuePosList);
			}
		} else {
			tls.add(pathTransition);
		}

		if (keyValueList.size() > 0) {
			// The single key frame ends at the scaled duration. Its handler then sets the final
			// paint, width and text.
			Timeline animation = new Timeline(new KeyFrame(super.scaleDuration(time, subTimes),  new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Stroke 1 picks applyBorder and any other value picks applyFill. Both end in
					// the same border logic.
					if (dto.getStroke()==1)
						applyBorder(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					else
						applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					// textNode's text is bound to the editor, so setting the editor updates both
					editor.setText(tdto.getTxt());
				}
			},
			keyValueList.toArray(new KeyValue[0]))
			);
			// The timeline repeats as many times as scaleCycles derives from subTimes.
			animation.setCycleCount(super.scaleCycles(subTimes));
			tls.add(animation);
		}
		
		// The font size animates separately from the key frame, with both sizes truncated to int.
		// With size 20 and target width 6, it runs from 20 to 24 over the full time.
		if (textNode.getFont().getSize() != dto.getWidth()*4) {
			FontSizeTransition trans = new FontSizeTransition("Microsoft YaHei", fontWeight, fontPosture, textNode,
					(int) textNode.getFont().getSize(), (int) (dto.getWidth()*4), time);
			tls.add(trans);
		}
				
		return tls;
		}


	@Override
	protected final void onAnimationEnd(DraggableObjectDto dto) {
		super.onAnimationEnd(dto);
		if (!(dto instanceof DraggableTextDto)) {
			return ;
		}
		final DraggableTextDto tdto = (DraggableTextDto) dto;
		textNode.setTranslateX(0);
		textNode.setTranslateY(0);
		textNode.getTransforms().clear();
		xProperty.set(tdto.getStartX());
		yProperty.set(tdto.getStartY());
	}
	
	@Override
	protected final void detachGroup(Group group) {
		// The text origin is converted to parent coordinates, through the group when one is given.
		// The result is then committed through onAnimationEnd.
		Point2D orbit = textNode.localToParent(xProperty.get(),yProperty.get());
		if (group!=null)
			orbit = group.localToParent(xProperty.get(),yProperty.get());
		
		final DraggableTextDto newDto = new DraggableTextDto(orbit.getX(),orbit.getY(),textNode.getText()); 
		onAnimationEnd(newDto);	
	}

	@Override
	protected final Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> buildBaseTransitions(
			DraggableObjectDto preDod, final DraggableObjectDto dto, Duration time, int subTimes) {
		List<KeyValue> keyValueList = new ArrayList<>();
		List<Transition> transitionList = new ArrayList<>();
		PathTransition pathTransition = null;
		Timeline rotateTransition = null;
		// Panel layout key values are added only when the target panel position differs from the
		// current layout.
		if (dto.getPanelX() != this.getLayoutX() || dto.getPanelY() != this.getLayoutY()) {
			keyValueList.add(new KeyValue(this.layoutXProperty(), dto.getPanelX()));
			keyValueList.add(new KeyValue(this.layoutYProperty(), dto.getPanelY()));
		}
		
		if (this.textNode instanceof Shape){
	
		Shape shape = this.textNode;
		// The fill transition runs only when the current fill is a Color whose string form differs
		// from the target paint string. Its duration is a fixed two seconds, whatever time is
		// passed.
		if (shape.getFill()!=null && !shape.getFill().toString().equals(dto.getPaint()) && shape.getFill() instanceof Color) {
			FillTransition fillTransition = new FillTransition(Duration.seconds(2), shape);
			fillTransition.setFromValue((Color) shape.getFill());
			fillTransition.setToValue(Color.valueOf(dto.getPaint()));
			fillTransition.setCycleCount(1);
			transitionList.add(fillTransition);
		}	

		pathTransition = buildPathTransition(preDod, dto, time, subTimes);
		rotateTransition = buildRotateTimeline(dto, time, subTimes);
		}
		return new Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>>(
				new Pair<List<KeyValue>, List<Transition>>(keyValueList, transitionList),
				new Pair<PathTransition, Timeline>(pathTransition, rotateTransition));
	}




	/**
	 * The node binds to the dto's own position properties, so moving the node also changes those
	 * properties.
	 */
	public static DraggableText fromDto(SlideDocument handler, final DraggableTextDto dto) {
		final DraggableText node = new DraggableText(handler, dto.getStartXProperty(), dto.getStartYProperty());
		// The text is set before readFrom, so the inherited state from the dto is applied last.
		node.editor.setText(dto.getTxt());
		node.readFrom(dto);
		return node;
	}
	

	@Override
	public final void setBounds(int changeX, int changeY, int newCenterX, int newCenterY,boolean composite) {
		// Only the offsets are used. The new center values and the composite flag have no effect
		// on text.
		xProperty.set(xProperty.get() + changeX);
		yProperty.set(yProperty.get() + changeY);
	}
	

	@Override
	public final boolean fitsBounds(int changeX, int changeY, int newCenterX, int newCenterY,boolean composite) {
	    // A move is refused only if the text origin would become negative. For example, x 3 with
	    // changeX -5 gives -2, so it is rejected.
	    if ((textNode.getX() + changeX < 0)
	     || (textNode.getY() + changeY < 0)) {
	      return false;
	    }
	    return true;
	}

	@Override
	final Pair<XYDto, AnchorPoint> alignPoint(double sceneX, double sceneY) {
		// Snapping is measured from the text's baseline origin in scene coordinates. When
		// snapPoint finds no match, null is returned.
		XYDto xy= snapPoint(textNode.localToScene(textNode.getX(),textNode.getY()), sceneX, sceneY);
		if (xy!=null)
			return new Pair<XYDto, AnchorPoint>(xy,null);
		else
			return null;
	}

	@Override
	protected final void showCanvas() {		
		// Text y is the baseline, so the canvas top is placed one text height above it. Its extra
		// half height leaves room below the baseline.
		scribeCanvas.setLayoutX(textNode.getX());
		scribeCanvas.setLayoutY(textNode.getY()-textNode.getBoundsInLocal().getHeight());
		scribeCanvas.setWidth(textNode.getBoundsInLocal().getWidth());
		scribeCanvas.setHeight(textNode.getBoundsInLocal().getHeight()*1.5);
		scribeCanvas.getGraphicsContext2D().clearRect(0, 0, scribeCanvas.getWidth(), scribeCanvas.getHeight());
		scribeCanvas.setVisible(true);
		scribeCanvas.toFront();
		handImage.setVisible(true);
		// The real text is hidden while the canvas draws it progressively. The finish handler of
		// scribeAnimation calls showShape.
		this.textNode.setVisible(false);
	}
	
	@Override
	protected final boolean supportsScribe() {
		return true;
	}
	
	@Override
	protected final Animation scribeAnimation(Duration time) {
		
		// Empty text returns null before the per-character width is divided by the length.
		if (textNode.getText().length() == 0) {
			return null;
		}
		else {
			showCanvas();
		}
		
		final double w = textNode.getBoundsInLocal().getWidth();
		final double h = textNode.getBoundsInLocal().getHeight();
		final double  perw = w / textNode.getText().length();
		// The hand traces one vertical stroke per character column. For "abc" with width 30, perw
		// is 10 and the strokes sit at x+10, x+20 and x+30.
		Path scribePath = new Path(
				new MoveTo(textNode.getX()+perw, textNode.getY()), 
				new LineTo(textNode.getX()+perw, textNode.getY()+h));

		for (int i = 1; i < textNode.getText().length(); i++) {
			scribePath.getElements().add(new LineTo(textNode.getX()+(i+1)*perw, textNode.getY()));
			scribePath.getElements().add(new LineTo(textNode.getX()+(i+1)*perw, textNode.getY()+h));
		}
		// Each character gets an equal share of time, so 900 ms over 3 characters is 300 ms each.
		final double perT = time.toMillis() / textNode.getText().length();
		final GraphicsContext gc = scribeCanvas.getGraphicsContext2D();
		gc.setFont(textNode.getFont());
		PathTransition pathTransition = new PathTransition(time, scribePath, handImage);
		pathTransition.currentTimeProperty().addListener(new ChangeListener<Duration>(){
			private int lastIndex = 0;
			@Override
			public final void changed(final ObservableValue<? extends Duration> observable, 
					final Duration oldValue, final Duration newValue) {
				// The first change, from the ZERO instance, is skipped.
				if (oldValue != Duration.ZERO) {

					// The number of characters revealed is the elapsed time divided by perT. At
					// 650 ms with perT 300, index is 2 and "ab" is drawn. The canvas is redrawn
					// only when that count changes.
					final int index = (int) (newValue.toMillis() / perT);
					if (index != lastIndex) {
						gc.setFill(getColor());
						gc.clearRect(0,0,scribeCanvas.getWidth(),scribeCanvas.getHeight());
						// The text is drawn at the canvas height so its baseline lines up with the
						// hidden text's baseline.
						gc.fillText(textNode.getText().substring(0, index), 0, textNode.getBoundsInLocal().getHeight());
						lastIndex = index;
					}
				}
			}
		});
		pathTransition.setOnFinished(event-> {
			showShape();
		});
		return pathTransition;
	}

}
