/*
 * Shows an image on a slide inside a rectangle set by four shared coordinate properties. It draws
 * four corner anchors and a center marker that are visible only while the object is selected. The
 * constructor binds the image's position and fitted size to those properties. It resolves the url
 * under the application root, rejects paths that leave it, and downloads a missing file before
 * reloading it. Resizing, bounds changes and animation ends all work by moving the corner anchors.
 * Animations either tween the corners into a target DTO or play a "scribe" path that reveals the
 * image pixel by pixel on a canvas.
 */
package app.animation;

import anchor.AnchorPoint;
import anchor.AnchorType;
import anchor.CanvasPoint;
import canvas.SlideDocument;
import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;
import service.AnimationService;
import status.ResponseStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableImage extends DraggableObject
{
	/**
	 * Not final because the download callback may run before the constructor assigns it, so that
	 * callback checks it for null.
	 */
	private ImageView imageView;
	/**
	 * Each corner is built from the pair of coordinate properties that make up its position:
	 * top-left (startX, startY), top-right (endX, startY), bottom-left (startX, endY) and
	 * bottom-right (endX, endY).
	 */
	private final AnchorPoint topLeft;
	private final AnchorPoint topRight;
	private final AnchorPoint bottomLeft;
	private final AnchorPoint bottomRight;
	/**
	 * These properties are used as passed in, so when create() is the caller they are the DTO's
	 * own property objects.
	 */
	private final DoubleProperty startX;
	private final DoubleProperty startY;
	private final DoubleProperty endX;
	private final DoubleProperty endY;
	/**
	 * Path relative to the application root directory; it is stored unchanged and written back
	 * into every DTO.
	 */
	private final String url;
	
	public DraggableImage( final SlideDocument handler, final DoubleProperty startX,
			               final DoubleProperty startY, final DoubleProperty endX, final DoubleProperty endY,
			               final String url )
	{
		this.handler = handler;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.url = url;
		
		topLeft = new AnchorPoint( AnchorType.UPPER_LEFT, this, Color.PALEGREEN, startX, startY );
		topLeft.visibleProperty().bind( selected );
		topRight = new AnchorPoint( AnchorType.UPPER_RIGHT, this, Color.TOMATO, endX, startY );
		topRight.visibleProperty().bind( selected );
		bottomLeft = new AnchorPoint( AnchorType.LOWER_LEFT, this, Color.PALEGREEN, startX, endY );
		bottomLeft.visibleProperty().bind( selected );
		bottomRight = new AnchorPoint( AnchorType.LOWER_RIGHT, this, Color.TOMATO, endX, endY );
		bottomRight.visibleProperty().bind( selected );

		// Width is endX minus startX, e.g. startX 100 and endX 300 give 200; the image's fitWidth
		// is bound to it.
		final DoubleBinding rectWidth = new DoubleBinding( )
		{
			{
				super.bind( startX, endX );
			}
			
			@Override
			protected final double computeValue()
			{
				return endX.get() - startX.get();
			}
		};
		final DoubleBinding rectHeight = new DoubleBinding( )
		{
			{
				super.bind( startY, endY );
			}
			
			@Override
			protected final double computeValue()
			{
				return endY.get() - startY.get();
			}
		};

		// The midpoint is start plus half the span, e.g. 100 and 300 give 200; centerX follows it
		// through the binding below.
		final DoubleBinding rectCenterX = new DoubleBinding( )
		{
			{
				super.bind( startX, endX );
			}

			@Override
			protected final double computeValue()
			{
				return startX.get() + ( endX.get() - startX.get() ) / 2;
			}
		};
		final DoubleBinding rectCenterY = new DoubleBinding( )
		{
			{
				super.bind( startY, endY );
			}

			@Override
			protected final double computeValue()
			{
				return startY.get() + ( endY.get() - startY.get() ) / 2;
			}
		};
		// Bind the center of this node to the center of its bounding rectangle.
		centerX.bind( rectCenterX );
		centerY.bind( rectCenterY );
        
		// The marker gets the center computed once from the current values, using the same formula
		// as rectCenterX and rectCenterY.
		centerMarker = new CanvasPoint( this, Color.LIGHTYELLOW, startX.get() + ( endX.get() - startX.get() ) / 2, startY.get() + ( endY.get() - startY.get() ) / 2 );
		centerMarker.visibleProperty().bind( selected );

		final File file = new File(AnimationApplication.getRootDir(), url);
		try
		{
			// Canonical paths are compared, so a url such as "../x" that resolves outside the root
			// is rejected with IllegalArgumentException. An IOException from resolving the path is
			// reported the same way.
			if(!isWithin(new File(AnimationApplication.getRootDir(), "."), file))
				throw new IllegalArgumentException(bundle.getString("draggable.image.exception.notfound"));
		}
		catch(final IOException exception)
		{
			throw new IllegalArgumentException(bundle.getString("draggable.image.exception.notfound"), exception);
		}
		if(!file.exists())
		{
			// A null response, a FAIL status or a NOTLOGIN status each shows a toast, and NOTLOGIN
			// also switches to the "home" view. Any other status writes the response bytes to the
			// file.
			AnimationService.getInstance().downloadFile(file.getName(), response -> {
				if(response == null)
					(new Toast(bundle.getString("response.fail.null"))).show();
				else if(response.getStatus() == ResponseStatus.FAIL)
					(new Toast(response.getMessage())).show();
				else if(response.getStatus() == ResponseStatus.NOTLOGIN)
				{
					MobileApplication.getInstance().switchView("home");
					(new Toast(bundle.getString("response.fail.notlogin"))).show();
				}
				else
					try(final FileOutputStream fos = new FileOutputStream(file))
					{
						fos.write(response.getData());
					}
					catch(final Exception e)
					{
						e.printStackTrace();
						(new Toast(e.getMessage())).show();
					}
				// This runs after whichever branch above was taken, and reloads the image from the
				// file whenever the view already exists.
				if(imageView != null)
					try
					{
						imageView.setImage(new Image(file.toURI().toURL().toString()));
					}
					catch(final MalformedURLException exception)
					{
						throw new IllegalArgumentException(bundle.getString("draggable.image.exception.notfound"), exception);
					}
			});
		}
		try
		{
			// The view is built from the file URL even when the file is still being downloaded;
			// the callback above replaces the image later.
			imageView = new ImageView(file.toURI().toURL().toString());
			imageView.xProperty().bind(startX);
			imageView.yProperty().bind(startY);
			imageView.fitWidthProperty().bind(rectWidth);
			imageView.fitHeightProperty().bind(rectHeight);
			
			// JavaFX paints later children above earlier ones, so the anchors and marker are drawn
			// over the image.
			getChildren().addAll(imageView, topLeft, topRight, bottomLeft, bottomRight, centerMarker);
			
			initView();
			
			linkedNode = this;
			
			// Every construction gets a fresh random id.
			setId(UUID.randomUUID().toString());
		}
		catch(final MalformedURLException exception)
		{
			throw new IllegalArgumentException(bundle.getString("draggable.image.exception.notfound"), exception);
		}
	}
	
	/**
	 * Path.startsWith compares whole name elements, so "/root/dir2" is not treated as inside
	 * "/root/dir".
	 */
	private static boolean isWithin( final File base, final File file ) throws IOException
	{
		return file.getCanonicalFile().toPath().startsWith( base.getCanonicalFile().toPath() );
	}

	@Override
	public final AnchorPoint anchorFor( final String type )
	{
		// Matching is done against the enum constant names; an unknown name returns null, and a
		// null type throws NullPointerException.
		if ( type.equals( AnchorType.UPPER_LEFT.name() ) )
			return topLeft;
		if ( type.equals( AnchorType.UPPER_RIGHT.name() ) )
			return topRight;
		if ( type.equals( AnchorType.LOWER_LEFT.name() ) )
			return bottomLeft;
		if ( type.equals( AnchorType.LOWER_RIGHT.name() ) )
			return bottomRight;

		return null;
	}

	@Override
	public final void connectAnchor( final String type, final AnchorPoint anchor )
	{
		// The matching corner's center is bound to the given anchor; an unknown type binds
		// nothing.
		if ( type.equals( AnchorType.UPPER_LEFT.name() ) )
		{
			topLeft.bindCenterTo( anchor );
			return;
		}
		if ( type.equals( AnchorType.UPPER_RIGHT.name() ) )
		{
			topRight.bindCenterTo( anchor );
			return;
		}
		if ( type.equals( AnchorType.LOWER_LEFT.name() ) )
		{
			bottomLeft.bindCenterTo( anchor );
			return;
		}
		if ( type.equals( AnchorType.LOWER_RIGHT.name() ) )
		{
			bottomRight.bindCenterTo( anchor );
			return;
		}
	}

	@Override
	public final AnchorPoint resize(final Object target, final double newCenterX, final double newCenterY, final double sceneX, final double sceneY )
	{
		// When one corner is dragged, its two neighbours are updated so the shape stays a
		// rectangle. For example, moving bottomLeft gives topLeft the same x and bottomRight the
		// same y.
		if ( target == bottomLeft )
		{
			topLeft.setCenterX( newCenterX );
			bottomRight.setCenterY( newCenterY );
		}
		else if ( target == bottomRight )
		{
			topRight.setCenterX( newCenterX );
			bottomLeft.setCenterY( newCenterY );
		}
		else if ( target == topLeft )
		{
			topRight.setCenterY( newCenterY );
			bottomLeft.setCenterX( newCenterX );
		}
		else if ( target == topRight )
		{
			topLeft.setCenterY( newCenterY );
			bottomRight.setCenterX( newCenterX );
		}

		// An exact square turns the marker YELLOW. A near square is snapped by moving both bottom
		// corners down by width minus height; for example, a fit of 200x195 gives diff 5, which
		// squares the box.
		if ( imageView.getFitWidth() == imageView.getFitHeight() )
		{
			centerMarker.setStroke( Color.YELLOW );
		}
		else if ( isNear( imageView.getFitWidth(), imageView.getFitHeight() ) )
		{
			final double diff = imageView.getFitWidth() - imageView.getFitHeight();

			centerMarker.setStroke( Color.YELLOW );
			bottomRight.setCenterY( bottomRight.getCenterY() + diff );
			bottomLeft.setCenterY( bottomLeft.getCenterY() + diff );
		}
		else
		{
			centerMarker.setStroke( Color.LIGHTYELLOW );
		}

		// The corner updates above run before the superclass resize.
		return super.resize( target, newCenterX, newCenterY, sceneX, sceneY );
	}
	
	@Override
	public final void dragEnded(final boolean isPivot)
	{
		super.dragEnded( isPivot );

		// Only a non-pivot drag resets the marker to its normal colour.
		if ( !isPivot )
			centerMarker.setStroke( Color.LIGHTYELLOW );
	}
	
	@Override
	public final Node getNode()
	{
		return imageView;
	}
	
	@Override
	public final DraggableObjectDto getDto()
	{
		// Captures the current corner coordinates and the url; writeTo then fills in the inherited
		// fields.
		final DraggableImageDto dto = new DraggableImageDto( startX.get(), startY.get(), endX.get(), endY.get(), url );
		writeTo( dto );
		return dto;
	}
	
	/**
	 * Creates animation transitions between this <code>DraggableImage</code>
	 * and <tt>dto</tt> using <tt>time</tt> as the transition time.
	 * 
	 * @param preDod
	 *            The previous state of this object.
	 * @param dto
	 *            The <code>DraggableImageDto</code> which will be transitioned
	 *            to.
	 * @param time
	 *            The <code>Duration</code> of the transitions.
	 * @param subTimes
	 *            The number of sub-steps of the transitions.
	 * @return The list of <code>Animation</code> leading to <tt>dto</tt>.
	 */
	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, final DraggableObjectDto dto, final Duration time,
			                                        final int subTimes)
	{
		// Any DTO that is not a DraggableImageDto gets an empty list.
		final ArrayList<Animation> tls = new ArrayList<>();
		
		if(dto instanceof DraggableImageDto)
		{
			final Pair<
			   Pair<List<KeyValue>, List<Transition>>, 
		       Pair<PathTransition, Timeline>>
		   base =  buildBaseTransitions(preDod, dto, time, subTimes);
			// This list comes from the base transitions and may receive the corner key values
			// below, so it is extended in place.
			final List<KeyValue> keyValueList = base.getKey().getKey();
				
			if(base.getKey().getValue() != null)
				tls.addAll(base.getKey().getValue());
			
			final PathTransition pathTransition = base.getValue().getKey();
			final Timeline rotateTransition = base.getValue().getValue();
			
			final DraggableImageDto rdto = (DraggableImageDto) dto;
			
			final List<KeyValue> keyValuePosList = new ArrayList<>();
			// Corner key values are built only when at least one coordinate differs from the
			// target. Each corner takes its x from the start or end X and its y from the start or
			// end Y, matching how the anchors were built.
			if(startX.get() != rdto.getStartX() || startY.get() != rdto.getStartY() ||
			   endX.get() != rdto.getEndX() || endY.get() != rdto.getEndY())
			{
				keyValuePosList.add( new KeyValue( topLeft.centerXProperty(), rdto.getStartX() ) );
				keyValuePosList.add( new KeyValue( topLeft.centerYProperty(), rdto.getStartY() ) );
				keyValuePosList.add( new KeyValue( topRight.centerXProperty(), rdto.getEndX() ) );
				keyValuePosList.add( new KeyValue( topRight.centerYProperty(), rdto.getStartY() ) );
				keyValuePosList.add( new KeyValue( bottomLeft.centerXProperty(), rdto.getStartX() ) );
				keyValuePosList.add( new KeyValue( bottomLeft.centerYProperty(), rdto.getEndY() ) );
				keyValuePosList.add( new KeyValue( bottomRight.centerXProperty(), rdto.getEndX() ) );
				keyValuePosList.add( new KeyValue( bottomRight.centerYProperty(), rdto.getEndY() ) );
			}
			
    		// When a path transition exists, it alone is added and the corner key values are
    		// dropped. Without one, a rotation timeline takes priority and also drops them. Only
    		// when neither exists are the corners tweened together with the base key values.
    		if(pathTransition == null)
    		{
    			if(rotateTransition != null)
    				tls.add(rotateTransition);
    			else
    				keyValueList.addAll(keyValuePosList);
    		}
    		else
    			tls.add(pathTransition);
			// When no key values remain, no scale timeline is created.
			if (keyValueList.size() > 0)
			{
				final Timeline scaleTransition = new Timeline(
						// add a listener to change the color of the strokes
					    new KeyFrame( scaleDuration( time, subTimes ), event -> {
							// Runs each time the frame is reached: a stroke value of 1 applies the
							// DTO paint as a border, and any other value applies it as a fill.
							if(dto.getStroke() == 1)
								applyBorder(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
							else
								applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);

					    }, keyValueList.toArray(new KeyValue[0])));

				scaleTransition.setCycleCount( scaleCycles( subTimes ) );
				tls.add(scaleTransition);
			}
		}
		
		return tls;
	}
	
	@Override
	protected final void onAnimationEnd(final DraggableObjectDto dto)
	{
		// The superclass runs first; this method returns after it for DTOs of other types.
		super.onAnimationEnd( dto );
		
		if(!(dto instanceof DraggableImageDto))
			return;
		
		final DraggableImageDto rdto = (DraggableImageDto) dto;
		
		// Path transitions move their node through translateX/Y. Zeroing them and clearing
		// transforms leaves the final position carried only by the corner coordinates set below.
		imageView.setTranslateX(0.0);
		imageView.setTranslateY(0.0);
		
		imageView.getTransforms().clear();
		
		topLeft.setCenterX( rdto.getStartX() );
		topLeft.setCenterY( rdto.getStartY() );
		topRight.setCenterX( rdto.getEndX() );
		topRight.setCenterY( rdto.getStartY() );
		bottomLeft.setCenterX( rdto.getStartX() );
		bottomLeft.setCenterY( rdto.getEndY() );
		bottomRight.setCenterX( rdto.getEndX() );
		bottomRight.setCenterY( rdto.getEndY() );
	}

	@Override
	protected final void detachGroup(final Group group)
	{
		// The object's center is mapped into parent coordinates. When a group is given, the
		// group's mapping is used instead.
		Point2D orbit = imageView.localToParent( centerX.get(), centerY.get() );
		if(group != null)
			orbit = group.localToParent( centerX.get(), centerY.get() );
		// Keeps the current size around the mapped center; for example, center (400, 300) with a
		// fit of 200x100 gives start (300, 250) and end (500, 350).
		final DraggableImageDto dto = new DraggableImageDto(orbit.getX() - imageView.getFitWidth()/2,
				                                            orbit.getY() - imageView.getFitHeight()/2,
				                                            orbit.getX() + imageView.getFitWidth()/2,
				                                            orbit.getY() + imageView.getFitHeight()/2,
				                                            url
				                                            );
		onAnimationEnd(dto);
	}

	/**
	 * Instantiates a new <code>DraggableImage</code> using the specified
	 * <code>DraggableImageDto</code>.
	 * 
	 * @param dto
	 *            The data transfer object which contains information about a
	 *            particular <code>DraggableImage</code>.
	 * @return A new <code>DraggableImage</code> that corresponds with the state
	 *         represented by <tt>dto</tt>.
	 */
	public static DraggableImage create(final SlideDocument handler, final DraggableImageDto dto)
	{
		// Reconstruct the image using the coordinates from the DTO.
		final DraggableImage image = new DraggableImage( handler, dto.getStartXProperty(), dto.getStartYProperty(),
				                                         dto.getEndXProperty(), dto.getEndYProperty(), dto.getUrl() );

		// initialize the rest of the properties for the wrapper
		image.readFrom( dto );

		// The image holds the DTO's coordinate properties directly; readFrom then copies the
		// remaining state.
		return image;
	}

	@Override
	public final void setBounds(final int changeX, final int changeY, final int newCenterX, final int newCenterY,
			                    final boolean composite)
	{
		// The composite case shifts all four corners by the same offset. The other case re-centres
		// the box on the new point and keeps its size; for example, a fit of 200x100 at center
		// (400, 300) puts top-left at (300, 250) and bottom-right at (500, 350).
		if(composite)
		{
			topLeft.setCenterX( topLeft.getCenterX() + changeX );
			topLeft.setCenterY( topLeft.getCenterY() + changeY );
			topRight.setCenterX( topRight.getCenterX() + changeX );
			topRight.setCenterY( topRight.getCenterY() + changeY );
			bottomLeft.setCenterX( bottomLeft.getCenterX() + changeX );
			bottomLeft.setCenterY( bottomLeft.getCenterY() + changeY );
			bottomRight.setCenterX( bottomRight.getCenterX() + changeX );
			bottomRight.setCenterY( bottomRight.getCenterY() + changeY );
		}
		else
		{
			final double radiusX = imageView.getFitWidth() / 2;
			final double radiusY = imageView.getFitHeight() / 2;

			topLeft.setCenterX( newCenterX - radiusX );
			topLeft.setCenterY( newCenterY - radiusY );
			topRight.setCenterX( newCenterX + radiusX );
			topRight.setCenterY( newCenterY - radiusY );
			bottomLeft.setCenterX( newCenterX - radiusX );
			bottomLeft.setCenterY( newCenterY + radiusY );
			bottomRight.setCenterX( newCenterX + radiusX );
			bottomRight.setCenterY( newCenterY + radiusY );
		}
	}

	@Override
	public final boolean fitsBounds(final int changeX, final int changeY, final int newCenterX, final int newCenterY,
			                        final boolean composite)
	{
		if(composite)
		{
			// Only the shifted top-left corner is checked, and it must not go below zero on either
			// axis.
			if ( topLeft.getCenterX() + changeX < 0 || topLeft.getCenterY() + changeY < 0 )
				return false;
		}
		else
		{
			final double radiusX = imageView.getFitWidth() / 2;
			final double radiusY = imageView.getFitHeight() / 2;

			// The left edge minus the anchor radius must stay strictly positive; for example,
			// center 110, half-width 100 and radius 10 gives 0 and fails.
			if ( newCenterX - radiusX - topLeft.getRadius() <= 0 )
				return false;
			if ( newCenterY - radiusY - topLeft.getRadius() <= 0 )
				return false;
		}

		return true;
	}

	@Override
	final Pair<XYDto, AnchorPoint> alignPoint(final double sceneX, final double sceneY)
	{
		XYDto xy;

		// The image center is tried first, then the corners in a fixed order, and the first snap
		// wins. A null anchor in the result means the center matched rather than a corner.
		if ( ( xy = snapPoint( imageView.localToScene( imageView.getX() + imageView.getFitWidth() / 2, imageView.getY() + imageView.getFitHeight() / 2 ), sceneX, sceneY ) ) != null )
			return new Pair<>( xy, null );
		if ( ( xy = snapPoint( topLeft.localToScene( topLeft.getCenterX(), topLeft.getCenterY() ), sceneX, sceneY ) ) != null )
			return new Pair<>( xy, topLeft );
		if ( ( xy = snapPoint( topRight.localToScene( topRight.getCenterX(), topRight.getCenterY() ), sceneX, sceneY ) ) != null )	
			return new Pair<>( xy, topRight );
		if ( ( xy = snapPoint( bottomLeft.localToScene( bottomLeft.getCenterX(), bottomLeft.getCenterY() ), sceneX, sceneY ) ) != null )	
			return new Pair<>( xy, bottomLeft );
		if ( ( xy = snapPoint( bottomRight.localToScene( bottomRight.getCenterX(), bottomRight.getCenterY() ), sceneX, sceneY ) ) != null )
			return new Pair<>( xy, bottomRight );

		return null;
	}
	
	@Override
	public final void setScale(final double scale)
	{
		super.setScale( scale );

		// Anchor radius grows with scale, e.g. a scale of 1.5 gives radius 15.
		topLeft.setRadius( scale * 10 );
		topRight.setRadius( scale * 10 );
		bottomLeft.setRadius( scale * 10 );
		bottomRight.setRadius( scale * 10 );
	}
	
	@Override
	protected final void showCanvas()
	{
		// The canvas is placed over the image's area and cleared, the hand is shown, and the image
		// view is hidden until the scribe ends.
		scribeCanvas.setLayoutX( imageView.getX() );
		scribeCanvas.setLayoutY( imageView.getY() );
		scribeCanvas.setWidth( imageView.getFitWidth() );
		scribeCanvas.setHeight( imageView.getFitHeight() );
		scribeCanvas.getGraphicsContext2D().clearRect( 0, 0, scribeCanvas.getWidth(), scribeCanvas.getHeight() );
		scribeCanvas.setVisible( true );
		handImage.setVisible( true );
		imageView.setVisible( false );
	}

	@Override
	protected final boolean supportsScribe()
	{
		return true;
	}

	@Override
	protected final Animation scribeAnimation(final Duration time)
	{
		showCanvas();

		// A copy at the fitted size is snapshotted, so the pixels read later match the displayed
		// size rather than the source image size.
		final ImageView image2 = new ImageView( imageView.getImage() );

		image2.setFitWidth( imageView.getFitWidth() );
		image2.setFitHeight( imageView.getFitHeight() );

		final Image source = image2.snapshot( null, null );
		final double perW = imageView.getFitWidth() / 10;
		final double perH = imageView.getFitHeight() / 10;
		// The path starts one tenth in from the top-left. The first loop zigzags between the top
		// row and the left column, and the second loop runs past the right and bottom edges,
		// adding 40 LineTo elements in all.
		final Path scribePath = new Path( new MoveTo( imageView.getX() + perW, imageView.getY() + perH ) );

		for ( int i = 0; i < 10; ++i )
		{
			scribePath.getElements().add( new LineTo( imageView.getX() + ( i + 2 ) * perW, imageView.getY() + perH ) );
			scribePath.getElements().add( new LineTo( imageView.getX() + perW, imageView.getY() + ( i + 2 ) * perH ) );
		}

		for ( int i = 0; i < 10; ++i )
		{
			scribePath.getElements().add( new LineTo( imageView.getX() + imageView.getFitWidth() + perW, imageView.getY() + ( i + 2 ) * perH ) );
			scribePath.getElements().add( new LineTo( imageView.getX() + ( i + 2 ) * perW, imageView.getY() + imageView.getFitHeight() + perH ) );
		}

		// The duration is split into 20 steps; for example, 2000 ms gives 100 ms per step.
		final double perT = time.toMillis() / 20;
		final GraphicsContext gc = scribeCanvas.getGraphicsContext2D();
		final PathTransition pathTransition = new PathTransition( time, scribePath, handImage );

		// Redraw the partially revealed image whenever the animation reaches a new step.
		pathTransition.currentTimeProperty().addListener( new ChangeListener<Duration>( )
		{
			private int lastStep = 0; 

			@Override
			public final void changed( final ObservableValue value, final Duration oldValue, final Duration newValue )
			{
				if ( oldValue != Duration.ZERO )
				{
					// The canvas is redrawn only when the step index changes, not on every time
					// tick.
					final int step = (int) ( newValue.toMillis() / perT );

					if ( step != lastStep )
					{
						gc.setFill( getColor() );
						gc.clearRect( 0, 0, 3500, 3800 );

						// The revealed region is a diagonal from the top-left: a pixel keeps its
						// image colour while x + y is below 2 × width × step/20, and otherwise
						// takes the slide background colour. For example, width 200 at step 5
						// gives limit 100.
						final double scale = step / 20.0d;
						final Color color = handler.getBackgroundColor();
						final PixelReader pixelReader = source.getPixelReader();
						final int width = (int) source.getWidth();
						final double limit = 2 * width * scale;
						final int height = (int) source.getHeight();
						final WritableImage scribed = new WritableImage( width, height );
						final PixelWriter pixelWriter = scribed.getPixelWriter();

						for ( int y = 0; y < height; ++y )
						{
							for ( int x = 0; x < width; ++x )
							{
								if ( y >= limit - x )
									pixelWriter.setColor( x, y, color );
								else
									pixelWriter.setColor( x, y, pixelReader.getColor( x, y ) );
							}
						}

						gc.drawImage( scribed, 0, 0);

						lastStep = step;
					}
				}
			}
		});
		// When the path finishes, showShape is called.
		pathTransition.setOnFinished( event -> showShape() );

		return pathTransition;
	}

}
