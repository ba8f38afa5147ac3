package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A whole animation, as an .ffxml file holds it (JSON): its slides, the canvas zoom, the anchor bindings, the
 * background music, and the first slide's scroll position (startVvalue, startHvalue).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicroPaintDto {

	private List<SlideDto> slides = new ArrayList<>();
	private double scaleX = 1;
	private double scaleY = 1;
	private Set<AnchorBindDto> bindings = new HashSet<>();
	private String backgroundMusic;
	private double startVvalue;
	private double startHvalue;

	public MicroPaintDto() {
	}

	public MicroPaintDto(List<SlideDto> slides) {
		setSlides(slides);
	}

	/**
	 * Records the first slide's scroll position as startVvalue/startHvalue (written with the file, and taken over
	 * when the file is embedded as an animation). The slides themselves keep their absolute positions, so the file
	 * opens to the same views.
	 */
	public void calculateStartVH() {
		double[] vh = SlideDto.startVH(slides);
		if (vh != null) {
			startVvalue = vh[0];
			startHvalue = vh[1];
		}
	}

	/**
	 * Undoes the standardising around the start position: moves all slides' scroll positions together so that the
	 * first slide's is startVvalue/startHvalue again (nothing moves unless the start was changed in between).
	 */
	public void deStandardize() {
		SlideDto.moveStartTo(slides, startVvalue, startHvalue);
	}

	/** How long the whole animation plays, in seconds: the sum of its slides' play lengths. */
	@JsonIgnore
	public double getTotalDuration() {
		return SlideDto.totalDuration(slides);
	}

	public List<SlideDto> getSlides() {
		return slides;
	}

	public void setSlides(List<SlideDto> slides) {
		this.slides = slides == null ? new ArrayList<>() : slides;
	}

	public double getScaleX() {
		return scaleX;
	}

	public void setScaleX(double scaleX) {
		this.scaleX = scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	public void setScaleY(double scaleY) {
		this.scaleY = scaleY;
	}

	public Set<AnchorBindDto> getBindings() {
		return bindings;
	}

	public void setBindings(Set<AnchorBindDto> bindings) {
		this.bindings = bindings == null ? new HashSet<>() : bindings;
	}

	public String getBackgroundMusic() {
		return backgroundMusic;
	}

	public void setBackgroundMusic(String backgroundMusic) {
		this.backgroundMusic = backgroundMusic;
	}

	public double getStartVvalue() {
		return startVvalue;
	}

	public void setStartVvalue(double startVvalue) {
		this.startVvalue = startVvalue;
	}

	public double getStartHvalue() {
		return startHvalue;
	}

	public void setStartHvalue(double startHvalue) {
		this.startHvalue = startHvalue;
	}
}
