package com.jalderel.animation.paint.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One slide: its objects, how long it plays, its voice, the canvas scroll position, how many times the
 * sub-animations of groups repeat, and its background colour.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlideDto {

	/** the canvas colour when none was chosen (as SlideContainer.getBackgroundColor falls back to) */
	private static final String DEFAULT_BACKGROUND = "PALEGOLDENROD";

	/** null until the slide is first saved: SlideView then keeps the canvas as it is */
	private List<DraggableObjectDto> children;
	private double duration;
	private String voiceFileName;
	private double vvalue;
	private double hvalue;
	private int subAnimationTimes = 1;
	private String backgroundColor = DEFAULT_BACKGROUND;

	/** How long the slide plays, in seconds: its duration, or 2 when none (0) is set. */
	@JsonIgnore
	public double getThisDuration() {
		return duration <= 0 ? 2 : duration;
	}

	/** the sum of the slides' play lengths, in seconds */
	static double totalDuration(List<SlideDto> slides) {
		double total = 0;
		for (SlideDto slide : slides)
			total += slide.getThisDuration();
		return total;
	}

	/** The first slide's scroll position (v, h), or null without slides. */
	static double[] startVH(List<SlideDto> slides) {
		if (slides.isEmpty())
			return null;
		return new double[] { slides.get(0).vvalue, slides.get(0).hvalue };
	}

	/** Moves every slide's scroll position by the same amount, so that the first slide's becomes (v, h). */
	static void moveStartTo(List<SlideDto> slides, double v, double h) {
		if (slides.isEmpty())
			return;
		double dv = v - slides.get(0).vvalue;
		double dh = h - slides.get(0).hvalue;
		for (SlideDto slide : slides) {
			slide.vvalue += dv;
			slide.hvalue += dh;
		}
	}

	public List<DraggableObjectDto> getChildren() {
		return children;
	}

	public void setChildren(List<DraggableObjectDto> children) {
		this.children = children;
	}

	/** the length set for the slide in seconds; 0 means the default of 2 (see getThisDuration) */
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getVoiceFileName() {
		return voiceFileName;
	}

	public void setVoiceFileName(String voiceFileName) {
		this.voiceFileName = voiceFileName;
	}

	public double getVvalue() {
		return vvalue;
	}

	public void setVvalue(double vvalue) {
		this.vvalue = vvalue;
	}

	public double getHvalue() {
		return hvalue;
	}

	public void setHvalue(double hvalue) {
		this.hvalue = hvalue;
	}

	/** at least 1: the transitions divide the slide's time by it */
	public int getSubAnimationTimes() {
		return subAnimationTimes < 1 ? 1 : subAnimationTimes;
	}

	public void setSubAnimationTimes(int subAnimationTimes) {
		this.subAnimationTimes = subAnimationTimes;
	}

	public String getBackgroundColor() {
		return backgroundColor == null ? DEFAULT_BACKGROUND : backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
}
