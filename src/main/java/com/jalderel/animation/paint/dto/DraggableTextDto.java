package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A text txt whose baseline starts at (startX, startY); its font size follows the stroke width.
 */
public class DraggableTextDto extends DraggableObjectDto {

	private final DoubleProperty startX = new SimpleDoubleProperty();
	private final DoubleProperty startY = new SimpleDoubleProperty();
	private String txt;

	public DraggableTextDto() {
	}

	public DraggableTextDto(double startX, double startY, String txt) {
		this.startX.set(startX);
		this.startY.set(startY);
		this.txt = txt;
	}

	@Override
	protected void copyGeometry(DraggableObjectDto previous) {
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
		return startX.get();
	}

	public void setStartX(double value) {
		assign(startX, value);
	}

	public double getStartY() {
		return startY.get();
	}

	public void setStartY(double value) {
		assign(startY, value);
	}

	@JsonIgnore
	public DoubleProperty getStartXProperty() {
		return new SimpleDoubleProperty(startX.get());
	}

	@JsonIgnore
	public DoubleProperty getStartYProperty() {
		return new SimpleDoubleProperty(startY.get());
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}
}
