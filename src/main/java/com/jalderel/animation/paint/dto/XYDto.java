package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A point on the canvas: a recorded path point, a free-draw dot, a snapping candidate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class XYDto {

	private double x;
	private double y;

	public XYDto() {
	}

	public XYDto(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}
