package model;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.util.Duration;

/** How an object enters a slide: fade in, drawn by hand (SCRIBE), or flown in from a distance. */
public enum InAnimation {
	/**
	 * dx, dy give the start direction in units of the flight length; FlyInLeft starts length
	 * pixels to the left.
	 */
	FadeIn("淡入", 0, 0), SCRIBE("手绘", 0, 0), FlyInLeft("从左飞入", -1, 0), FlyInRight("从右飞入", 1, 0),
	FlyInTop("从上飞入", 0, -1), FlyInBottom("从下飞入", 0, 1);

	/**
	 * The display text is what fromName matches, not the constant's name().
	 */
	private final String name;
	private final int dx, dy;

	InAnimation(String name, int dx, int dy) {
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

	public static InAnimation fromName(String name) {
		for (InAnimation item : values()) {
			if (item.name.equals(name))
				return item;
		}
		// An unknown name gives null.
		return null;
	}

	/** the names offered for an object, SCRIBE only where the object can be drawn by hand */
	public static List<String> optionsFor(boolean scribe) {
		List<String> names = new ArrayList<>();
		for (InAnimation item : values()) {
			if (item != SCRIBE || scribe)
				names.add(item.name);
		}
		return names;
	}

	/**
	 * FadeIn and SCRIBE build the same animation: a fade with a move from (0,0), ignoring length.
	 */
	public Animation createAnimation(Node node, Duration time, double length) {
		FadeTransition fade = new FadeTransition(time, node);
		fade.setFromValue(0);
		fade.setToValue(1);
		TranslateTransition move = new TranslateTransition(time, node);
		// e.g. FlyInTop with length 200 starts at (0, -200). Both transitions run in parallel for
		// time.
		move.setFromX(dx * length);
		move.setFromY(dy * length);
		move.setToX(0);
		move.setToY(0); // a fade-in too brings the object back where an exit may have flown it
		return new ParallelTransition(fade, move);
	}
}
