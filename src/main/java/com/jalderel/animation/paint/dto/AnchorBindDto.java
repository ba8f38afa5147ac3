package com.jalderel.animation.paint.dto;

import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An anchor of one object (source) glued to an anchor of another (target); the types are AnchorType names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnchorBindDto {

	private String sourceId;
	private String sourceType;
	private String targetId;
	private String targetType;

	public AnchorBindDto() {
	}

	public AnchorBindDto(String sourceId, String sourceType, String targetId, String targetType) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.targetId = targetId;
		this.targetType = targetType;
	}

	/**
	 * Whether the object with this id takes part in a binding, on either side (its own path and rotation are then
	 * not recorded: it moves with the anchors it is glued to).
	 */
	public static boolean isContainedId(Set<AnchorBindDto> bindings, String id) {
		if (bindings == null || id == null)
			return false;
		for (AnchorBindDto binding : bindings) {
			if (id.equals(binding.sourceId) || id.equals(binding.targetId))
				return true;
		}
		return false;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AnchorBindDto))
			return false;
		AnchorBindDto b = (AnchorBindDto) o;
		return Objects.equals(sourceId, b.sourceId) && Objects.equals(sourceType, b.sourceType)
				&& Objects.equals(targetId, b.targetId) && Objects.equals(targetType, b.targetType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceId, sourceType, targetId, targetType);
	}
}
