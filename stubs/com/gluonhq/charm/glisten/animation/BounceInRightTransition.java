/* Stand-in for Gluon Glisten's BounceInRightTransition (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

/** Moves the node in from the right edge, overshooting a little before it settles. */
public class BounceInRightTransition extends Transition {
	private final Node node;
	private double distance = -1;

	public BounceInRightTransition(Node node) {
		this.node = node;
		setCycleDuration(Duration.millis(600));
	}

	@Override
	protected void interpolate(double frac) {
		if (distance < 0) {
			double width = node.getScene() == null ? 0 : node.getScene().getWidth();
			distance = width > 0 ? width : 400;
		}
		double t = frac - 1; // ease-out with overshoot
		double eased = 1 + 2.70158 * t * t * t + 1.70158 * t * t;
		node.setTranslateX(distance * (1 - eased));
	}
}
