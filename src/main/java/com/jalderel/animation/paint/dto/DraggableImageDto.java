package com.jalderel.animation.paint.dto;

/**
 * A picture shown in the box (startX, startY)-(endX, endY); url is the image's name or address.
 */
public class DraggableImageDto extends DraggableBoxDto {

	private String url;

	public DraggableImageDto() {
	}

	public DraggableImageDto(double startX, double startY, double endX, double endY, String url) {
		super(startX, startY, endX, endY);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
