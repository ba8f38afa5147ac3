/*
 * Groups several draggable slide objects so they can be moved, selected, saved and animated as one
 * unit, while still letting a click pick out one child inside it. The constructor wraps the
 * children in a Group offset by posX/posY and binds the inherited centerX/centerY to the middle of
 * the children's center range plus that offset. Clicks on the group go through selectAt, which
 * picks activeNode; style getters and setters then go to that child as well as to the composition.
 * Saving, loading, animation building and animation cleanup recurse into the children, matching
 * each one to its DTO by id.
 */
package app.animation;

import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.control.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.MoveTo;
import javafx.util.Duration;
import javafx.util.Pair;
import canvas.DraggableNode;
import canvas.SlideDocument;
import anchor.AnchorPoint;
import anchor.CanvasPoint;
import mode.EditMode;

/**
 * Composition of multiple nodes.
 */
public final class DraggableComposition extends DraggableObject {

	// Children node list
    private final Group group;
    /**
     * The caller's list, passed to the Group constructor; later code reads the Group's children
     * instead.
     */
    private final List<Node> nodeList;

    /**
     * Nodes that have been active, most recent first; selectAt uses it to cycle through children
     * that overlap at the clicked point.
     */
    private List<DraggableNode> lastSelected;
    /**
     * The child that style calls are forwarded to; it is null until a click hits a visible child,
     * and a click that hits nothing resets it to null.
     */
    private DraggableNode activeNode;

    /**
     * Offset of the whole group; listeners copy it to the Group's layout, and it feeds the center
     * bindings as their last dependency.
     */
    private final DoubleProperty posX, posY;

    public DraggableComposition(final SlideDocument handler, final List<Node> nodeList, final double x, final double y) {
        // A toast is shown before each exception so the user sees why building the composition
        // failed.
        super();
        
        lastSelected = new ArrayList<>();
        activeNode = null;
        
        // Check parameters
        if (nodeList.size() == 0) {
            // An empty list is rejected because the center bindings need at least one child value
            // to give a finite center.
            final Toast toast = new Toast(bundle.getString("draggable.composition.exception.notselected"));
            toast.show();
            throw new IllegalArgumentException(bundle.getString("draggable.composition.exception.notselected"));
        }

        // Points linkedNode at the composition so inherited code acts on the whole group and not
        // on one child.
        linkedNode = this;  // override super
        this.handler = handler;
        this.nodeList = nodeList;

        // Composition offset
        posX = new SimpleDoubleProperty(x);
        posY = new SimpleDoubleProperty(y);
        
        // Properties the center bindings depend on
        DoubleProperty[] xProperties = new DoubleProperty[nodeList.size() + 1];
        DoubleProperty[] yProperties = new DoubleProperty[nodeList.size() + 1];
        
        for (int i = 0; i < nodeList.size(); i++) {
            final Node node = nodeList.get(i);
            if (node instanceof DraggableNode) {
                // The child's centerX/centerY properties go into the array, so moving a child also
                // moves the composition's center.
                xProperties[i] = ((DraggableObject) node).centerX;
                yProperties[i] = ((DraggableObject) node).centerY;
            } else {
                // Any child that is not a DraggableNode stops construction.
                final Toast toast = new Toast(bundle.getString("draggable.composition.exception.invalidtype"));
                toast.show();
                throw new IllegalArgumentException(bundle.getString("draggable.composition.exception.invalidtype"));
            }
        }
        // Last property was the composition offset
        xProperties[xProperties.length - 1] = posX;
        yProperties[yProperties.length - 1] = posY;
        
        // Center X is the offset plus the midpoint of the children's smallest and largest centerX.
        // For example, child centers at 10 and 50 with posX 5 give 5 + 10 + (50 - 10) / 2 = 35.
        DoubleBinding bindingCenterX = new DoubleBinding() {
            {
                super.bind(xProperties);
            }

            @Override
            protected final double computeValue() {
                double minX = Double.MAX_VALUE, maxX = 0.0;
                // Stops before the last slot because that slot holds the offset and not a child
                // center.
                for (int i = 0; i < xProperties.length - 1; i++) {
                    final DoubleProperty xProp = xProperties[i];
                    if (xProp.get() > maxX) {
                        maxX = xProp.get();
                    }
                    if (xProp.get() < minX) {
                        minX = xProp.get();
                    }
                }
                return xProperties[xProperties.length - 1].get() + minX + (maxX - minX) / 2;
            }
        };
        // Same midpoint-plus-offset rule as the X binding, applied to the children's centerY
        // values and posY.
        DoubleBinding bindingCenterY = new DoubleBinding() {
            {
                super.bind(yProperties);
            }

            @Override
            protected final double computeValue() {
                double minY = Double.MAX_VALUE, maxY = 0.0;
                for (int i = 0; i < yProperties.length - 1; i++) {
                    final DoubleProperty yProp = yProperties[i];
                    if (yProp.get() > maxY) {
                        maxY = yProp.get();
                    }
                    if (yProp.get() < minY) {
                        minY = yProp.get();
                    }
                }
                return yProperties[yProperties.length - 1].get() + minY + (maxY - minY) / 2;
            }
        };
        // Binding makes centerX/centerY read-only, so the composition's center can only change
        // through its children or the offset.
        centerX.bind(bindingCenterX);
        centerY.bind(bindingCenterY);

        // Children
        group = new Group(nodeList);

        // The marker starts at the bound center and is only visible while the composition is
        // selected.
        centerMarker = new CanvasPoint(this, Color.LIGHTSKYBLUE, centerX.get(), centerY.get());
        centerMarker.visibleProperty().bind(selected);

        getChildren().addAll(group, centerMarker);

        // Layout
        posX.addListener((ov, t, t1) -> group.setLayoutX(posX.get()));
        posY.addListener((ov, t, t1) -> group.setLayoutY(posY.get()));
        group.setLayoutX(posX.get());
        group.setLayoutY(posY.get());

        // Runs after the group exists, because initView installs its click handler on the group.
        initView();

        // UUID
        setId(UUID.randomUUID().toString());
    }

    @Override
    protected final void initView() {
        // Inherited setup runs first; the click handler below is added only to the inner group.
        super.initView();

        // Mouse event for children selection
        group.setOnMouseClicked(event -> {
            // Converts the click from group-local to screen coordinates, because each child's
            // hitTest is given a screen point.
            final Point2D p = new Point2D(event.getX(), event.getY());
            final Point2D screenCoords = group.localToScreen(p);
            selectAt(event, screenCoords);
        });
    }

    @Override
    public final void applyBorder(final Paint value, final double width, final boolean change) {
    	// Applies the style to the active child when there is one, and also always to the
    	// composition itself.
    	if(activeNode != null) {
    		activeNode.applyBorder(value, width, change);
    	} 
    	super.applyBorder(value, width, change);
    }

    @Override
    public final void applyFill(final Paint value, final double width, final boolean change) {
    	// Same forwarding as applyBorder: the active child gets the fill, then the composition
    	// does.
    	if(activeNode != null) {
    		activeNode.applyFill(value, width, change);
    	} 
    	super.applyFill(value, width, change);
    }
    
    @Override
    public final boolean isShapeVisible() {
    	// This and the getters below report the active child's values when one is chosen, so style
    	// controls show that child and not the composition.
    	if(activeNode != null) {
    		return activeNode.isShapeVisible();
    	} else {
    		return super.isShapeVisible();
    	}
    }
    
    @Override
    public final Color getColor() {
    	if(activeNode != null) {
    		return activeNode.getColor();
    	} else {
    		return super.getColor();
    	}    	
    }
    
    @Override
    public final double getShapeOpacity() {
    	if(activeNode != null) {
    		return activeNode.getShapeOpacity();
    	} else {
    		return super.getShapeOpacity();
    	}
    }

    @Override
    public final EditMode getMode() {
    	if(activeNode != null) {
    		return activeNode.getMode();
    	} else {
    		return super.getMode();
    	}
    }

    /**
     * Select nodes inside composition.
     *
     * @param screenCoords screen coordinates
     */
    private void selectAt(final MouseEvent event, final Point2D screenCoords) {
        // Splits the draggable children into those whose hitTest includes the point and are
        // visible, and all others.
        List<DraggableNode> selectedList = new ArrayList<>();
        List<DraggableNode> unSelectedList = new ArrayList<>();

        for (Node node : group.getChildren()) {
            if (node instanceof DraggableNode) {
                DraggableNode dragObj = (DraggableNode) node;
                if ((screenCoords != null && dragObj.hitTest(event, screenCoords)) && node.isVisible()) {
                    selectedList.add(dragObj);
                } else {
                    unSelectedList.add(dragObj);
                }
            }
        }

        // Find selected active object
        activeNode = null;
        
        // Prefer a hit node that was selected before, then one newly hit
        for(DraggableNode latest : lastSelected) {
        	for(DraggableNode selected : selectedList) {
        		if(latest.equals(selected)) {
        			activeNode = selected;
        		}
        	}
        }
        // A hit child not yet in the history replaces any earlier pick; with several new ones, the
        // last in child order wins.
        for(DraggableNode selected : selectedList) {
        	if(!lastSelected.contains(selected)) {
        		activeNode = selected;
        	}
        }
        
        if(activeNode != null) {
        	activeNode.setSelected(true);
            
            // Moves the chosen node to the front of the history so it drops to lowest priority on
            // the next click at the same spot.
            lastSelected.remove(activeNode);
            lastSelected.add(0, activeNode);
        }
        
        // Deselection happens only when something was hit, so a click on empty space inside the
        // group keeps the current child selections.
        if (selectedList.size() > 0) {
            // Set unSelected for all first
            for (DraggableNode unselected : unSelectedList) {
                unselected.setSelected(false);
            }
            // Only set selected for active object
            for (DraggableNode selected : selectedList) {
                // Keeps only the active node selected among the hit children.
                if (selected != activeNode) {
                    selected.setSelected(false);
                }
            }
        }
    }

    @Override
    public final void setSelected(final boolean selected) {
        super.setSelected(selected);
        // Only deselection is passed down; selecting the composition does not select its children.
        if (!selected) {
            List<DraggableNode> children = getDraggableChildren();
            for (DraggableNode child : children) {
                child.setSelected(selected);
            }
        }
    }

    @Override
    public final void setMode(final EditMode mode) {
        // The edit mode is set on the composition and each draggable child.
        super.setMode(mode);
        List<DraggableNode> children = getDraggableChildren();
        for (DraggableNode child : children) {
            child.setMode(mode);
        }
    }

    @Override
    public final boolean hitTest(final MouseEvent event, final Point2D screenCoords) {
        // Tests the point against the box that encloses every child's on-screen bounds; children
        // whose screen bounds are null are left out of the box.
        List<DraggableNode> childList = getDraggableChildren();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = 0, maxY = 0;
        for (DraggableNode child : childList) {
            Bounds boundsInParent = child.getNode().getBoundsInParent();
            Bounds bounds = child.getNode().getParent().localToScreen(boundsInParent);
            if (bounds != null) {
                if (bounds.getMinX() < minX) {
                    minX = bounds.getMinX();
                }
                if (bounds.getMinY() < minY) {
                    minY = bounds.getMinY();
                }
                if (bounds.getMaxX() > maxX) {
                    maxX = bounds.getMaxX();
                }
                if (bounds.getMaxY() > maxY) {
                    maxY = bounds.getMaxY();
                }
            }
        }
        return new BoundingBox(minX, minY, maxX - minX, maxY - minY).contains(screenCoords);
    }

    @Override
    public final Node getNode() {
        // The Group, not the composition itself, is the node whose bounds and transforms callers
        // work with.
        return group;
    }
    
    public final List<Node> getChildNodes() {
    	// Returns the group's live child list, so changes to it change the composition.
    	return group.getChildren();
    }

    /**
     * Get nodes in the compositions.
     */
    private List<DraggableNode> getDraggableChildren() {
        // Non-draggable nodes in the group are skipped.
        List<DraggableNode> nodes = new ArrayList<>();
        for (Node node : this.group.getChildren()) {
            if (node instanceof DraggableNode) {
                nodes.add((DraggableNode) node);
            }
        }
        return nodes;
    }

    /**
     * Get DTO object for saving.
     */
    @Override
    public final DraggableObjectDto getDto() {
        // Each child saves its own DTO; the composition adds its offset and then its own inherited
        // state through writeTo.
        List<DraggableObjectDto> children = new ArrayList<>();
        List<DraggableNode> nodes = getDraggableChildren();
        for (DraggableNode node : nodes) {
            children.add(node.getDto());
        }
        DraggableCompositionDto dto = new DraggableCompositionDto(posX.get(), posY.get(), children);
        writeTo(dto);
        return dto;
    }

    @Override
    public final List<Animation> buildTransitions(final DraggableObjectDto preDod, final DraggableObjectDto dto, final Duration time, final int subTimes) {
        ArrayList<Animation> tls = new ArrayList<>();
        if (dto instanceof DraggableCompositionDto) {
            // Animation parent
            Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildBaseTransitions(preDod, dto, time, subTimes);
            List<KeyValue> keyValueList = base.getKey().getKey();
            if (base.getKey().getValue() != null) {
                tls.addAll(base.getKey().getValue());
            }
            // Offset
            // Update animation to startX/Y from the DTO
            DraggableCompositionDto dcDto = (DraggableCompositionDto) dto;
	        // Offset key values are added only when the target offset differs from the current
	        // one.
	        if(posX.get() != dcDto.getStartX() || posY.get() != dcDto.getStartY()) {
	            keyValueList.add(new KeyValue(this.posX, dcDto.getStartX()));
	            keyValueList.add(new KeyValue(this.posY, dcDto.getStartY()));
	        }

            // The end-of-frame handler applies the target paint as a border when getStroke() is 1
            // and as a fill otherwise, once the key frame's time is reached.
            if (!keyValueList.isEmpty()) {
                Animation animation = new Timeline(new KeyFrame(time, (event) -> {
                    if (dto.getStroke() == 1) {
                        applyBorder(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                    } else {
                        applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                    }
                }, keyValueList.toArray(new KeyValue[0])));
                tls.add(animation);
            }

            PathTransition pathTransition = base.getValue().getKey();
            if (pathTransition != null) {
                tls.add(pathTransition);
            }
            Timeline rotateTransition = base.getValue().getValue();
            if (rotateTransition != null) {
                tls.add(rotateTransition);
            }

            // Children
            List<DraggableNode> nodes = getDraggableChildren();

            // Each child is paired with the target child DTO that has the same id, and with the
            // previous child DTO that has that id, or null when the previous state has none.
            for (DraggableNode node : nodes) {
                for (DraggableObjectDto childDto : dcDto.getChildren()) {
                    if (childDto.getId().equals(node.getObjectId())) {
                        DraggableObjectDto preO = null;
                        // Casts the previous state to a composition DTO to reach its child list.
                        DraggableCompositionDto prevDto = (DraggableCompositionDto) preDod;
                        for (DraggableObjectDto prevChild : prevDto.getChildren()) {
                            if (prevChild.getId().equals(node.getObjectId())) {
                                preO = prevChild;
                            }
                        }
                        tls.addAll(node.buildTransitions(preO, childDto, time, subTimes));
                    }
                }
            }
        }
        return tls;
    }

    @Override
    protected final void onAnimationEnd(final DraggableObjectDto dto) {
        // After the inherited cleanup, translation and transforms left on the group by path or
        // rotation animations are cleared, then each child finishes with its own DTO.
        super.onAnimationEnd(dto);
        if (dto instanceof DraggableCompositionDto) {
            group.setTranslateX(0);
            group.setTranslateY(0);
            group.getTransforms().clear();

            // Children
            List<DraggableNode> nodes = getDraggableChildren();
            DraggableCompositionDto dcDto = (DraggableCompositionDto) dto;
            for (DraggableNode node : nodes) {
                for (DraggableObjectDto childDto : dcDto.getChildren()) {
                    // Children are matched to DTOs by id, so a child whose id is not in the DTO
                    // skips its own cleanup.
                    if (childDto.getId().equals(node.getObjectId())) {
                        ((DraggableObject) node).onAnimationEnd(childDto);
                    }
                }
            }
        }
    }

    @Override
    protected final void detachGroup(final Group group) {
        // Each child is detached from this composition's group and, when one is given, from the
        // passed-in group too; then the group's own transforms are cleared.
        for (DraggableNode child : getDraggableChildren()) {
            ((DraggableObject) child).detachGroup(this.group);
            if (group != null) {
                ((DraggableObject) child).detachGroup(group);
            }
        }
        this.group.getTransforms().clear();
    }

    /**
     * Rebuild composition on load.
     *
     * @return composition node
     */
    public static DraggableComposition fromDto(final SlideDocument handler, final DraggableCompositionDto dto) {
        // Builds each child by its DTO type, recursing for nested compositions; a DTO of any other
        // type is skipped, and if none are built the constructor throws.
        List<Node> nodeList = new ArrayList<>();
        for (DraggableObjectDto child : dto.getChildren()) {
            Node node = null;
            if (child instanceof DraggableCompositionDto) {
                node = fromDto(handler, (DraggableCompositionDto) child);
            } else if (child instanceof DraggableTextDto) {
                node = DraggableText.fromDto(handler, (DraggableTextDto) child);
            } else if (child instanceof DraggableEllipseDto) {
                node = EllipseShape.create(handler, (DraggableEllipseDto) child);
            } else if (child instanceof DraggableFreeDrawDto) {
                node = DraggableFreeDraw.fromDto(handler, (DraggableFreeDrawDto) child);
            } else if (child instanceof DraggableLineDto) {
                node = DraggableLine.create(handler, (DraggableLineDto) child);
            } else if (child instanceof DraggableRectangleDto) {
                node = RectangleShape.create(handler, (DraggableRectangleDto) child);
            } else if (child instanceof DraggableImageDto) {
                node = DraggableImage.create(handler, (DraggableImageDto) child);
            } else if (child instanceof DraggableAnimationDto) {
                node = DraggableAnimationView.create(handler, (DraggableAnimationDto) child);
            }
            if (node != null) {
                // Restores the saved id on the child so later id lookups in buildTransitions and
                // onAnimationEnd match.
                node.setId(child.getId());
                nodeList.add(node);
            }
        }
        // The saved start position becomes the offset, and readFrom then restores the inherited
        // state.
        DraggableComposition composition = new DraggableComposition(handler, nodeList, dto.getStartX(), dto.getStartY());
        composition.readFrom(dto);
        return composition;
    }

    @Override
    public final void setBounds(final int changeX, final int changeY, final int newCenterX, final int newCenterY, final boolean composite) {
        // Inner position
        posX.set(posX.get() + changeX);
        // Moving the composition only shifts its offset; the new center values and composite flag
        // are not used here.
        posY.set(posY.get() + changeY);
    }

    @Override
    public final boolean fitsBounds(final int changeX, final int changeY, final int newCenterX, final int newCenterY, final boolean composite) {
        // The move is allowed only when every draggable child accepts it, each checked with
        // composite true; with no draggable children it is allowed.
        List<DraggableNode> children = getDraggableChildren();
        for (DraggableNode child : children) {
            if (!child.fitsBounds(changeX, changeY, newCenterX, newCenterY, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Showing turns on the composition and every child, recursing into nested compositions so
     * their children show too.
     */
    public final void setShown(final boolean visible) {
    	if (visible) {
    		setVisible(true);
    		
	        for (Node node : this.group.getChildren()) {
	            if (node instanceof DraggableComposition) {
	                ((DraggableComposition) node).setShown(true);
	            } else {
	                node.setVisible(true);
	            }
	        }
    	} else {
    		// Whether any child is locked/selected
    		boolean childSelected = false;
    		
    		// Hiding affects only selected children, recursing into nested compositions;
    		// unselected children keep their visibility.
    		for (Node node : this.group.getChildren()) {
	            if (node instanceof DraggableObject) {
	            	DraggableObject dgo = (DraggableObject) node;
	            	if (dgo.isSelected()) {
	            		childSelected = true;
	            		if (dgo instanceof DraggableComposition) {
		                	((DraggableComposition) node).setShown(false);
		                } else {
		                	node.setVisible(false);
		                }
	            	}
	            }  
	        }
    		
    		// Hide the whole composition when no child is selected
    		if(!childSelected) {
    			// With no selected child, the whole composition is hidden.
    			setVisible(false);
    		}
    	}
    }

	/**
	 * Runs only when the parent is an AnchorPane or a Group; any other parent leaves the
	 * composition unchanged.
	 */
	public final void removeSelected() {
		// a nested composition's parent is the group of the composition that holds it
		if(this.getParent() instanceof AnchorPane || this.getParent() instanceof Group) {
			
			// Locked/selected items list
			boolean childSelected = false;
			// Selected nodes are collected first and removed in a second loop, so the group's
			// child list is not changed while it is being iterated.
			List<Node> selectedNodes = new ArrayList<>();
			
	    	for (Node node : this.group.getChildren()) {
	            if (node instanceof DraggableObject) {
	            	DraggableObject selectedObj = (DraggableObject) node;
	            	if (selectedObj.isSelected()) {
	            		selectedNodes.add(node);
	            		childSelected = true;
	            	}	            	
	            }  
	        }
	    	
	    	// Remove all selected nodes
	    	for(Node node : selectedNodes) {
	    		// A selected nested composition removes only its own selected children, or itself
	    		// when none are selected, instead of being dropped whole.
	    		if(node instanceof DraggableComposition) {
	    			((DraggableComposition) node).removeSelected();
	        	} else {
	        		this.group.getChildren().remove(node);
	        	}
	    	}
	    	
	    	// Remove the whole composition when no child is selected
    		if(!childSelected && this.getParent() instanceof Group) {
    			((Group) this.getParent()).getChildren().remove(this);
    		} else if(!childSelected) {
    			// With no selected child the composition removes itself from its parent, whether
    			// that is a Group or an AnchorPane.
    			AnchorPane parent = ((AnchorPane) this.getParent());
            	parent.getChildren().remove(this);
    		}
		}
	}

	public final void sendActiveToBack() {
		// With no active child nothing is reordered.
		if(activeNode == null) {
			return;
		}		
		((DraggableObject) activeNode).toBack();
	}

    @Override
    final Pair<XYDto, AnchorPoint> alignPoint(final double sceneX, final double sceneY) {
        // Returns the first non-null alignment point found among the children in group order, or
        // null when none gives one.
        for (Node node : group.getChildren()) {
            if (node instanceof DraggableObject) {
                DraggableObject obj = (DraggableObject) node;
                Pair<XYDto, AnchorPoint> xy = obj.alignPoint(sceneX, sceneY);
                if (xy != null) {
                    return xy;
                }
            }
        }
        return null;
    }

    /**
     * Clear the recorded motion of the group and of its children
     */
    @Override
    public final void clearRecordedMotion() {
        // Clears the composition's own recorded motion, then each child's; nested compositions
        // clear theirs recursively.
        super.clearRecordedMotion();
        for (Node node : group.getChildren()) {
            if (node instanceof DraggableObject) {
                DraggableObject obj = (DraggableObject) node;
                obj.clearRecordedMotion();
            }
        }
    }

    @Override
    public final AnchorPoint anchorFor(final String type) {
        // A composition has no anchor of its own, so lookups return null and connectAnchor does
        // nothing.
        return null;
    }

    @Override
    public final void connectAnchor(final String type, final AnchorPoint anchor) {
    }

    /**
     * Id map for all nodes in the composition.
     */
    public final Map<String, DraggableNode> getIdToNodeMap() {
        // Keys are node ids, and nested compositions add their own entries; if an id repeats, the
        // later entry replaces the earlier one.
        Map<String, DraggableNode> id2Dgo = new HashMap<>();
        for (Node node : this.group.getChildren()) {
            if (node instanceof DraggableNode) {
                DraggableNode dgo = (DraggableNode) node;
                id2Dgo.put(node.getId(), dgo);
                if (dgo instanceof DraggableComposition) {
                    id2Dgo.putAll(((DraggableComposition) dgo).getIdToNodeMap());
                }
            }
        }
        return id2Dgo;
    }

    @Override
    public final void setScale(final double scale) {
        // The scale is set on the composition and passed to each draggable child.
        super.setScale(scale);
        for (Node node : this.group.getChildren()) {
            if (node instanceof DraggableNode) {
                DraggableNode child = (DraggableNode) node;
                child.setScale(scale);
            }
        }
    }

    @Override
    protected final XYDto currentPoint() {
    	// The center of the group's bounds in its parent, so it includes the layout offset; bounds
    	// with minX 20 and width 40 give x = 40.
    	Bounds bound = group.boundsInParentProperty().get();
        return new XYDto(bound.getMinX() + bound.getWidth() / 2, bound.getMinY() + bound.getHeight() / 2);
    }

    @Override
    protected final MoveTo startMove() {
    	// The move path starts at the same group bounds center that currentPoint gives.
    	Bounds bound = group.boundsInParentProperty().get();
        return new MoveTo(bound.getMinX() + bound.getWidth() / 2, bound.getMinY() + bound.getHeight() / 2);
    }
    
    @Override
    protected final boolean hasCenter() {
    	// Returns false, so the inherited code does not treat the composition as having a center
    	// of its own.
    	return false;
    }

    @Override
    public final Animation createExitAnimation(final Duration time) {
        // The exit effect is every child's exit animation run in parallel; with no draggable
        // children the transition is empty.
        ParallelTransition st = new ParallelTransition();
        List<DraggableNode> nodes = getDraggableChildren();
        for (DraggableNode node : nodes) {
            st.getChildren().add(node.createExitAnimation(time));
        }
        return st;
    }

    @Override
    public final Animation createEnterAnimation(final Duration time) {
        // The enter effect runs each child's enter animation in parallel, the same way as the exit
        // effect.
        ParallelTransition st = new ParallelTransition();
        List<DraggableNode> nodes = getDraggableChildren();
        for (DraggableNode node : nodes) {
            st.getChildren().add(node.createEnterAnimation(time));
        }
        return st;
    }
}
