package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The state of one canvas object on one slide. Written to JSON with a "type" naming the subclass, so that a list of
 * children reads back into the right subclasses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = DraggableTextDto.class, name = "text"),
		@JsonSubTypes.Type(value = DraggableEllipseDto.class, name = "ellipse"),
		@JsonSubTypes.Type(value = DraggableFreeDrawDto.class, name = "freeDraw"),
		@JsonSubTypes.Type(value = DraggableLineDto.class, name = "line"),
		@JsonSubTypes.Type(value = DraggableRectangleDto.class, name = "rectangle"),
		@JsonSubTypes.Type(value = DraggableImageDto.class, name = "image"),
		@JsonSubTypes.Type(value = DraggableCompositionDto.class, name = "composition"),
		@JsonSubTypes.Type(value = DraggableAnimationDto.class, name = "animation") })
public abstract class DraggableObjectDto {

	/** Color.BLUE.toString(), the colour an object starts with */
	private static final String DEFAULT_PAINT = "0x0000ffff";

	private String id;
	private int stroke;
	private String paint = DEFAULT_PAINT;
	private String strokePaint = DEFAULT_PAINT;
	private double width = 1.0;
	private double pivotX;
	private double pivotY;
	private double rotate;
	private List<XYDto> paths = new ArrayList<>();
	private double panelX;
	private double panelY;
	private double centerMeX;
	private double centerMeY;
	private String inAnmtType;
	private String outAnmtType;
	private double inAnmtLen;
	private double outAnmtLen;

	/** Where the centre marker goes when the object is rebuilt: the object's centre when it was written. */
	public XYDto findCenterXYDto() {
		return new XYDto(centerMeX, centerMeY);
	}

	/**
	 * Path recovery: puts this object's geometry (panel offset, centre, and the subclass's coordinates) back to
	 * previous, the same object on the previous slide.
	 */
	public void recovery(DraggableObjectDto previous) {
		if (previous == null)
			return;
		panelX = previous.panelX;
		panelY = previous.panelY;
		centerMeX = previous.centerMeX;
		centerMeY = previous.centerMeY;
		if (previous.getClass() == getClass())
			copyGeometry(previous);
	}

	/**
	 * Path recovery without a previous slide: moves the object, unchanged in size, so that its centre is at
	 * (pivotX, pivotY), which the caller sets to the first recorded path point.
	 */
	public void reCalculateByPivot() {
		XYDto center = findCenterXYDto();
		double dx = pivotX - center.getX();
		double dy = pivotY - center.getY();
		translate(dx, dy);
		centerMeX += dx;
		centerMeY += dy;
	}

	/** Copies the subclass's coordinates from previous, which is of the same class. */
	protected abstract void copyGeometry(DraggableObjectDto previous);

	/** Moves the subclass's coordinates by (dx, dy). */
	protected abstract void translate(double dx, double dy);

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** 1 when the object is drawn as an outline (stroke), 0 when filled */
	public int getStroke() {
		return stroke;
	}

	public void setStroke(int stroke) {
		this.stroke = stroke;
	}

	public String getPaint() {
		return paint;
	}

	public void setPaint(String paint) {
		this.paint = paint;
	}

	public String getStrokePaint() {
		return strokePaint;
	}

	public void setStrokePaint(String strokePaint) {
		this.strokePaint = strokePaint;
	}

	/** stroke width (a text's font size is four times it) */
	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getPivotX() {
		return pivotX;
	}

	public void setPivotX(double pivotX) {
		this.pivotX = pivotX;
	}

	public double getPivotY() {
		return pivotY;
	}

	public void setPivotY(double pivotY) {
		this.pivotY = pivotY;
	}

	public double getRotate() {
		return rotate;
	}

	public void setRotate(double rotate) {
		this.rotate = rotate;
	}

	/** the recorded path of the object's centre on this slide; never null */
	public List<XYDto> getPaths() {
		return paths;
	}

	public void setPaths(List<XYDto> paths) {
		this.paths = paths == null ? new ArrayList<>() : paths;
	}

	public double getPanelX() {
		return panelX;
	}

	public void setPanelX(double panelX) {
		this.panelX = panelX;
	}

	public double getPanelY() {
		return panelY;
	}

	public void setPanelY(double panelY) {
		this.panelY = panelY;
	}

	public double getCenterMeX() {
		return centerMeX;
	}

	public void setCenterMeX(double centerMeX) {
		this.centerMeX = centerMeX;
	}

	public double getCenterMeY() {
		return centerMeY;
	}

	public void setCenterMeY(double centerMeY) {
		this.centerMeY = centerMeY;
	}

	public String getInAnmtType() {
		return inAnmtType;
	}

	public void setInAnmtType(String inAnmtType) {
		this.inAnmtType = inAnmtType;
	}

	public String getOutAnmtType() {
		return outAnmtType;
	}

	public void setOutAnmtType(String outAnmtType) {
		this.outAnmtType = outAnmtType;
	}

	public double getInAnmtLen() {
		return inAnmtLen;
	}

	public void setInAnmtLen(double inAnmtLen) {
		this.inAnmtLen = inAnmtLen;
	}

	public double getOutAnmtLen() {
		return outAnmtLen;
	}

	public void setOutAnmtLen(double outAnmtLen) {
		this.outAnmtLen = outAnmtLen;
	}
}
