/*
 * Holds one character-creation choice of face id, title and description; after clear, or until all
 * three are set, isUndefined reports it as empty.
 */
package com.valvobex.state;

public class QueryCharCreationTemplate {

	private int faceId;
	private String title;
	private String description;

	public void clear() {
		faceId = 0;
		title = null;
		description = null;
	}

	/**
	 * A face id of 0 counts as undefined, as does a missing title or description.
	 */
	public boolean isUndefined() {
		if (faceId == 0 || title == null || description == null) {
			return true;
		}
		return false;
	}

	public void setFaceId(int faceId) {
		// The id is stored with bit 0x20000 cleared.
		this.faceId = faceId & ~0x20000;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFaceId() {
		return faceId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
