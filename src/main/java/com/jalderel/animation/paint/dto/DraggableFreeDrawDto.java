/*
 * Keeps a free-hand stroke as an ordered list of dots, which recovery copies and translate shifts
 * point by point.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A free-hand line through its dots (every anchor point, in order).
 */
public class DraggableFreeDrawDto extends DraggableObjectDto {

	private List<XYDto> dots = new ArrayList<>();

	public DraggableFreeDrawDto() {
	}

	public DraggableFreeDrawDto(List<XYDto> dots) {
		setDots(dots);
	}

	@Override
	protected void copyGeometry(DraggableObjectDto previous) {
		// New XYDto copies mean that later moves of this slide's dots leave the previous slide's
		// dots unchanged.
		dots = new ArrayList<>();
		for (XYDto dot : ((DraggableFreeDrawDto) previous).dots)
			dots.add(new XYDto(dot.getX(), dot.getY()));
	}

	@Override
	protected void translate(double dx, double dy) {
		for (XYDto dot : dots) {
			dot.setX(dot.getX() + dx);
			dot.setY(dot.getY() + dy);
		}
	}

	public List<XYDto> getDots() {
		return dots;
	}

	public void setDots(List<XYDto> dots) {
		// A null list becomes an empty one, so the loops can iterate without a check.
		this.dots = dots == null ? new ArrayList<>() : dots;
	}
}
