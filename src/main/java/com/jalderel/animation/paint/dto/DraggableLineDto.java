package com.jalderel.animation.paint.dto;

/**
 * A line from (startX, startY) to (endX, endY).
 */
public class DraggableLineDto extends DraggableBoxDto {

	public DraggableLineDto() {
	}

	public DraggableLineDto(double startX, double startY, double endX, double endY) {
		super(startX, startY, endX, endY);
	}
}
