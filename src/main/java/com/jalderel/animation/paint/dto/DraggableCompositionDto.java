package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of objects: children keep their own coordinates, the group is offset by (startX, startY).
 */
public class DraggableCompositionDto extends DraggableObjectDto {

	private double startX;
	private double startY;
	private List<DraggableObjectDto> children = new ArrayList<>();

	public DraggableCompositionDto() {
	}

	public DraggableCompositionDto(double startX, double startY, List<DraggableObjectDto> children) {
		this.startX = startX;
		this.startY = startY;
		setChildren(children);
	}

	/** the offset, and each child from the child of the same id in previous */
	@Override
	protected void copyGeometry(DraggableObjectDto previous) {
		DraggableCompositionDto group = (DraggableCompositionDto) previous;
		startX = group.startX;
		startY = group.startY;
		for (DraggableObjectDto child : children) {
			for (DraggableObjectDto old : group.children) {
				if (child.getId() != null && child.getId().equals(old.getId())) {
					child.recovery(old);
					break;
				}
			}
		}
	}

	/** moving the offset moves every child with it */
	@Override
	protected void translate(double dx, double dy) {
		startX += dx;
		startY += dy;
	}

	public double getStartX() {
		return startX;
	}

	public void setStartX(double startX) {
		this.startX = startX;
	}

	public double getStartY() {
		return startY;
	}

	public void setStartY(double startY) {
		this.startY = startY;
	}

	public List<DraggableObjectDto> getChildren() {
		return children;
	}

	public void setChildren(List<DraggableObjectDto> children) {
		this.children = children == null ? new ArrayList<>() : children;
	}
}
