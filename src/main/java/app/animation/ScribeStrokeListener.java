package app.animation;

import com.jalderel.animation.paint.dto.XYDto;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.util.Duration;

/** A listener that monitors the last position of a drawing tool and watches for movement */
final class ScribeStrokeListener implements ChangeListener<Duration> {
    /** The node to monitor for this listener */
    private DraggableObject node;
    /** The initial position of the hand image */
    private Point2D startPos;
    /** The graphics context to use to draw the lines */
    private GraphicsContext gc;
    /** The last XYDto where the motion occurred */
    private XYDto lastXY;

    /**
     * Class constructor
     * @param node      The node to monitor for this listener
     * @param startPos  The initial position of the hand image
     * @param gc        The graphics context to use to draw the lines
     */
    ScribeStrokeListener(final DraggableObject node, final Point2D startPos, final GraphicsContext gc) {
        this.node = node;
        this.startPos = startPos;
        this.gc = gc;
        lastXY = null;
    }

    @Override
    public void changed(final ObservableValue<? extends Duration> observable, final Duration before, final Duration after) {
        // A change whose previous time is the Duration.ZERO constant itself (compared by identity)
        // draws nothing.
        if(before == Duration.ZERO) {
            return;
        }
        // The offset of the hand from its start position becomes the canvas point, so the canvas
        // follows the hand's movement, not its place in the scene.
        final double dx = node.handImage.getTranslateX() - startPos.getX();
        final double dy = node.handImage.getTranslateY() - startPos.getY();
        // The first counted tick only records a point, since a segment needs two.
        if(lastXY == null) {
            lastXY = new XYDto();
            lastXY.setX(dx);
            lastXY.setY(dy);
            return;
        }
        // Colour and width are read on every tick, so a change during a stroke applies from the
        // next segment on.
        gc.setStroke(node.getColor());
        gc.setFill(node.getColor());
        gc.setLineWidth(node.getStrokeWidth());
        gc.strokeLine(lastXY.getX(), lastXY.getY(), dx, dy);
        lastXY.setX(dx);
        lastXY.setY(dy);
    }
}
