package com.jalderel.animation.paint.dto;

/**
 * A rectangle from (startX, startY) to (endX, endY).
 */
public class DraggableRectangleDto extends DraggableBoxDto {

	public DraggableRectangleDto() {
	}

	public DraggableRectangleDto(double startX, double startY, double endX, double endY) {
		super(startX, startY, endX, endY);
	}
}
