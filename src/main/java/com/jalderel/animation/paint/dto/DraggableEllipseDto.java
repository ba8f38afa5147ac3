/*
 * Holds an ellipse as its centre and radii. Path recovery copies all four values from the previous
 * slide's ellipse, while moving to a pivot shifts only the centre, so the size is kept.
 */
package com.jalderel.animation.paint.dto;

/**
 * An ellipse by its centre and radii.
 */
public class DraggableEllipseDto extends DraggableObjectDto {

	private double centerX;
	private double centerY;
	private double radiusX;
	private double radiusY;

	public DraggableEllipseDto() {
	}

	public DraggableEllipseDto(double centerX, double centerY, double radiusX, double radiusY) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}

	@Override
	protected void copyGeometry(DraggableObjectDto previous) {
		// The cast holds because recovery calls this only when previous has the same class.
		DraggableEllipseDto ellipse = (DraggableEllipseDto) previous;
		centerX = ellipse.centerX;
		centerY = ellipse.centerY;
		radiusX = ellipse.radiusX;
		radiusY = ellipse.radiusY;
	}

	@Override
	protected void translate(double dx, double dy) {
		// The radii stay as they are: centre (10, 20) moved by (5, -5) becomes (15, 15) with the
		// same size.
		centerX += dx;
		centerY += dy;
	}

	public double getCenterX() {
		return centerX;
	}

	public void setCenterX(double centerX) {
		this.centerX = centerX;
	}

	public double getCenterY() {
		return centerY;
	}

	public void setCenterY(double centerY) {
		this.centerY = centerY;
	}

	public double getRadiusX() {
		return radiusX;
	}

	public void setRadiusX(double radiusX) {
		this.radiusX = radiusX;
	}

	public double getRadiusY() {
		return radiusY;
	}

	public void setRadiusY(double radiusY) {
		this.radiusY = radiusY;
	}
}
