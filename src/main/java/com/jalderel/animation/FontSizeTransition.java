/*
 * A JavaFX Transition that rebuilds a Text's font on each frame. Family, weight and posture stay
 * fixed, and the size moves linearly between two whole sizes over the given duration.
 */
package com.jalderel.animation;

import javafx.animation.Transition;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

/** Changes the size of a text's font from one size to another. */
public class FontSizeTransition extends Transition {

	private final String family;
	private final FontWeight weight;
	private final FontPosture posture;
	private final Text text;
	private final int from, to;

	public FontSizeTransition(String family, FontWeight weight, FontPosture posture, Text text, int from, int to, Duration time) {
		this.family = family;
		this.weight = weight;
		this.posture = posture;
		this.text = text;
		this.from = from;
		this.to = to;
		setCycleDuration(time);
	}

	@Override
	protected void interpolate(double frac) {
		// The sizes are ints, but the size in between is a double: from 10 to 20 at frac 0.25
		// gives 12.5.
		text.setFont(Font.font(family, weight, posture, from + (to - from) * frac));
	}
}
