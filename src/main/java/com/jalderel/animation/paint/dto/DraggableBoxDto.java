package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * An object held by its upper-left (startX, startY) and lower-right (endX, endY) corners: line, rectangle, image,
 * embedded animation. The node built from it binds to copies of the corner properties (the get…Property()
 * accessors, not written), so that moving the node leaves the slide's data alone; written as plain numbers.
 */
public abstract class DraggableBoxDto extends DraggableObjectDto {

	private final DoubleProperty startX = new SimpleDoubleProperty();
	private final DoubleProperty startY = new SimpleDoubleProperty();
	private final DoubleProperty endX = new SimpleDoubleProperty();
	private final DoubleProperty endY = new SimpleDoubleProperty();

	protected DraggableBoxDto() {
	}

	protected DraggableBoxDto(double startX, double startY, double endX, double endY) {
		this.startX.set(startX);
		this.startY.set(startY);
		this.endX.set(endX);
		this.endY.set(endY);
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

	public double getEndX() {
		return endX.get();
	}

	public void setEndX(double value) {
		assign(endX, value);
	}

	public double getEndY() {
		return endY.get();
	}

	public void setEndY(double value) {
		assign(endY, value);
	}

	@JsonIgnore
	public DoubleProperty getStartXProperty() {
		return new SimpleDoubleProperty(startX.get());
	}

	@JsonIgnore
	public DoubleProperty getStartYProperty() {
		return new SimpleDoubleProperty(startY.get());
	}

	@JsonIgnore
	public DoubleProperty getEndXProperty() {
		return new SimpleDoubleProperty(endX.get());
	}

	@JsonIgnore
	public DoubleProperty getEndYProperty() {
		return new SimpleDoubleProperty(endY.get());
	}
}
