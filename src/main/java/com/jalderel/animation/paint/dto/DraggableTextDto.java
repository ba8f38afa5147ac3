/*
 * Holds a text and the start of its baseline. Recovery copies only that point and translate only
 * shifts it, so the string is left alone. The property accessors return fresh properties seeded
 * with the current values, so a node bound to them never writes back here.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A text txt whose baseline starts at (startX, startY); its font size follows the stroke width.
 */
public class DraggableTextDto extends DraggableObjectDto {

	private double startX, startY;
	private String txt;

	public DraggableTextDto() {
	}

	public DraggableTextDto(double startX, double startY, String txt) {
		this.startX = startX;
		this.startY = startY;
		this.txt = txt;
	}

	@Override
	protected void copyGeometry(DraggableObjectDto previous) {
		// Only the start point is copied, so the previous slide's txt is not carried over.
		DraggableTextDto text = (DraggableTextDto) previous;
		setStartX(text.getStartX());
		setStartY(text.getStartY());
	}

	@Override
	protected void translate(double dx, double dy) {
		setStartX(getStartX() + dx);
		setStartY(getStartY() + dy);
	}

	public double getStartX() {
		return startX;
	}

	public void setStartX(double value) {
		startX = value;
	}

	public double getStartY() {
		return startY;
	}

	public void setStartY(double value) {
		startY = value;
	}

	@JsonIgnore
	public DoubleProperty getStartXProperty() {
		// Each call builds a new property, so two calls give unrelated properties.
		return new SimpleDoubleProperty(startX);
	}

	@JsonIgnore
	public DoubleProperty getStartYProperty() {
		return new SimpleDoubleProperty(startY);
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}
}
