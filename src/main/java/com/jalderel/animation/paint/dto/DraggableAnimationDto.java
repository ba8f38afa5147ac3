package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Another animation embedded as an object in the box (startX, startY)-(endX, endY): its slides, the zoom of its
 * content (scaleX, scaleY) and the scroll position its first slide starts at (startVvalue, startHvalue).
 */
public class DraggableAnimationDto extends DraggableBoxDto {

	private List<SlideDto> slides = new ArrayList<>();
	private double scaleX = 1;
	private double scaleY = 1;
	private double startVvalue;
	private double startHvalue;
	private double duration;

	public DraggableAnimationDto() {
	}

	public DraggableAnimationDto(double startX, double startY, double endX, double endY) {
		super(startX, startY, endX, endY);
	}

	/** The animation read from an .ffxml (animation), embedded in the given box: its slides and zoom. */
	public static DraggableAnimationDto gen(double startX, double startY, double endX, double endY,
			MicroPaintDto animation) {
		DraggableAnimationDto dto = new DraggableAnimationDto(startX, startY, endX, endY);
		dto.setSlides(animation.getSlides());
		dto.setScaleX(animation.getScaleX() <= 0 ? 1 : animation.getScaleX());
		dto.setScaleY(animation.getScaleY() <= 0 ? 1 : animation.getScaleY());
		dto.calculateStartVH();
		return dto;
	}

	/** As MicroPaintDto.calculateStartVH: startVvalue/startHvalue become the first slide's scroll position. */
	public void calculateStartVH() {
		double[] vh = SlideDto.startVH(slides);
		if (vh != null) {
			startVvalue = vh[0];
			startHvalue = vh[1];
		}
	}

	/**
	 * Moves all slides' scroll positions together so that the first slide's is startVvalue/startHvalue: scrolling
	 * the embedded view (calculateStartVH, setStart…value, deStandardize) shifts the whole animation's camera.
	 */
	public void deStandardize() {
		SlideDto.moveStartTo(slides, startVvalue, startHvalue);
	}

	/**
	 * Called with the content's new zoom before setScaleX/Y store it. The content pane scales about its centre,
	 * which the scroll pane does not see, so each slide's scroll position v becomes 0.5 + r (v - 0.5), r being the
	 * ratio of the new zoom to the old: the same content stays in the middle of the view. The objects' own
	 * coordinates stay as they are (the zoom is applied to the content pane again from scaleX/Y when loaded).
	 */
	public void adjustScale(double scale) {
		if (scale <= 0)
			return;
		double rh = scale / (scaleX <= 0 ? 1 : scaleX);
		double rv = scale / (scaleY <= 0 ? 1 : scaleY);
		for (SlideDto slide : slides) {
			slide.setHvalue(0.5 + rh * (slide.getHvalue() - 0.5));
			slide.setVvalue(0.5 + rv * (slide.getVvalue() - 0.5));
		}
		calculateStartVH();
	}

	/** How long the embedded animation plays, in seconds: the sum of its slides' play lengths. */
	@JsonIgnore
	public double getTotalDuration() {
		return SlideDto.totalDuration(slides);
	}

	/**
	 * Sets how long the embedded animation plays by scaling every slide's play length by the same factor, so they
	 * add up to totalDuration seconds (ignored unless positive).
	 */
	public void setTotalDuration(double totalDuration) {
		double total = getTotalDuration();
		if (totalDuration <= 0 || total <= 0 || totalDuration == total)
			return;
		double factor = totalDuration / total;
		for (SlideDto slide : slides)
			slide.setDuration(slide.getThisDuration() * factor);
	}

	/** this object's play length: that of the whole embedded animation */
	@JsonIgnore
	public double getThisDuration() {
		return getTotalDuration();
	}

	public void setThisDuration(double thisDuration) {
		setTotalDuration(thisDuration);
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

	/** kept and copied with the object; the play length is getThisDuration */
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}
}
