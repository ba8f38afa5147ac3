/*
 * Each constant pairs a display name with a unit direction (dx, dy). createAnimation always fades
 * from opaque to transparent and, for the fly-out constants, runs that fade in parallel with a
 * move of length along the direction. fromName and names convert between constants and their
 * display names.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.util.Duration;

/** How an object leaves a slide: fade out, or flown out over a distance. */
public enum OutAnimation {
	FadeOut("淡出", 0, 0), FlyOutLeft("向左飞出", -1, 0), FlyOutRight("向右飞出", 1, 0), FlyOutTop("向上飞出", 0, -1),
	FlyOutBottom("向下飞出", 0, 1);

	private final String name;
	private final int dx, dy;

	OutAnimation(String name, int dx, int dy) {
		this.name = name;
		this.dx = dx;
		this.dy = dy;
	}

	public String getName() {
		return name;
	}

	/** whether the distance of the flight applies */
	public boolean hasLength() {
		return dx != 0 || dy != 0;
	}

	/**
	 * Searches in declaration order; an unknown or null name gives null instead of throwing.
	 */
	public static OutAnimation fromName(String name) {
		for (OutAnimation item : values()) {
			if (item.name.equals(name))
				return item;
		}
		return null;
	}

	public static List<String> names() {
		List<String> names = new ArrayList<>();
		for (OutAnimation item : values())
			names.add(item.name);
		return names;
	}

	public Animation createAnimation(Node node, Duration time, double length) {
		FadeTransition fade = new FadeTransition(time, node);
		fade.setFromValue(1);
		fade.setToValue(0);
		if (!hasLength())
			return fade;
		TranslateTransition move = new TranslateTransition(time, node);
		move.setFromX(0);
		move.setFromY(0);
		// For example, FlyOutLeft with length 100 moves x from 0 to -100 while y stays 0.
		move.setToX(dx * length);
		move.setToY(dy * length);
		return new ParallelTransition(fade, move);
	}
}
