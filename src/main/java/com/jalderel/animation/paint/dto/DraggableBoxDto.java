package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * An object held by its upper-left (startX, startY) and lower-right (endX, endY) corners: line, rectangle, image,
 * embedded animation. The node built from it binds to new properties holding the corners (the get…Property()
 * accessors, not written), so that moving the node leaves the slide's data alone.
 */
public abstract class DraggableBoxDto extends DraggableObjectDto {

	private double startX, startY, endX, endY;

	protected DraggableBoxDto() {
	}

	protected DraggableBoxDto(double startX, double startY, double endX, double endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	@Override
	protected void copyGeometry(DraggableObjectDto previous) {
		DraggableBoxDto box = (DraggableBoxDto) previous;
		setStartX(box.getStartX());
		setStartY(box.getStartY());
		setEndX(box.getEndX());
		setEndY(box.getEndY());
	}

	@Override
	protected void translate(double dx, double dy) {
		setStartX(getStartX() + dx);
		setStartY(getStartY() + dy);
		setEndX(getEndX() + dx);
		setEndY(getEndY() + dy);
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

	public double getEndX() {
		return endX;
	}

	public void setEndX(double value) {
		endX = value;
	}

	public double getEndY() {
		return endY;
	}

	public void setEndY(double value) {
		endY = value;
	}

	@JsonIgnore
	public DoubleProperty getStartXProperty() {
		return new SimpleDoubleProperty(startX);
	}

	@JsonIgnore
	public DoubleProperty getStartYProperty() {
		return new SimpleDoubleProperty(startY);
	}

	@JsonIgnore
	public DoubleProperty getEndXProperty() {
		return new SimpleDoubleProperty(endX);
	}

	@JsonIgnore
	public DoubleProperty getEndYProperty() {
		return new SimpleDoubleProperty(endY);
	}
}
