package com.valvobex.view.events;

/**
 * This is a helper class for scrollable windows. It governs the process of
 * scrolling on a scrollable window.
 */
public class ScrollStateController {

	private float windowScrollPercent;
	private float windowScrollPercentActiveDrag;
	private int windowScrollPixelActiveDrag;
	private int contentLengthTotal;
	private int contentLengthVisible;
	private int inventoryFaceSize;
	private boolean invertOrder = false;

	/**
	 * Clear the ScrollStateController and reset all dragging and contents
	 * information.
	 */
	public void clear() {
		windowScrollPercent=0f;
		windowScrollPercentActiveDrag=0f;
		windowScrollPixelActiveDrag=0;
		contentLengthTotal = 0;
		contentLengthVisible = 0;
		inventoryFaceSize = 0;
		invertOrder = false;
	}

	public boolean isInvertOrder() {
		return invertOrder;
	}

	public void setInvertOrder(boolean invertOrder) {
		this.invertOrder = invertOrder;
	}

	/**
	 * After calling this method, the controller will be able to know how 
	 * much content is hidden behind the window frame.
	 * @param contentLengthTotal The length of the content to display total.
	 * @param contentLengthVisible The amount of displayable content per window.
	 * @param inventoryFaceSize The face size used to judge whether a drag
	 * is significant.
	 */
	public void setContentLength(int contentLengthTotal, int contentLengthVisible, int inventoryFaceSize) {
		this.contentLengthTotal = contentLengthTotal;
		this.contentLengthVisible = contentLengthVisible;
		this.inventoryFaceSize = inventoryFaceSize;
	}

	/**
	 * This method is meant to be called when a drag event occurs. It recalculates
	 * scrolling position.
	 * @param dragDistancePixels The amount of pixels dragged.
	 */
	public void notifyWindowContentDragged(int dragDistancePixels) {
		if (contentLengthTotal>contentLengthVisible) {
			windowScrollPixelActiveDrag = dragDistancePixels;
			// Dividing by the negative hidden length makes a positive pixel drag give a negative
			// percent, e.g. total 300, visible 100, drag 50: 50 / (100 - 300) = -0.25. This only
			// runs when content overflows, so the divisor is never zero.
			windowScrollPercentActiveDrag = ((float)windowScrollPixelActiveDrag)/(contentLengthVisible - contentLengthTotal);
			if (invertOrder) {
				windowScrollPercentActiveDrag = -windowScrollPercentActiveDrag;
			}
		}
	}

	/**
	 * Called when the touch ends, to finish a drag event.
	 */
	public void notifyTouchUp() {
		// Fold the finished drag into the stored position, then clamp so the stored value stays in
		// range.
		windowScrollPercent+=windowScrollPercentActiveDrag;
		windowScrollPercentActiveDrag = 0;
		windowScrollPixelActiveDrag = 0;
		windowScrollPercent = getDisplayScrollInPercent();
	}

	private float getDisplayScrollInPercent() {
		float sumScrollXPercent=windowScrollPercentActiveDrag+windowScrollPercent;
		// Keep the position within [-1, 0]: 0 is the start of the content and -1 is fully
		// scrolled.
		if (sumScrollXPercent>0f) sumScrollXPercent = 0f;
		else if (sumScrollXPercent<-1f) sumScrollXPercent=-1f;
		return sumScrollXPercent;
	}

	/**
	 * Returns the amount of pixels the window has been scrolled.
	 * @return the length of the window drag.
	 */
	public int getDisplayScrollLength() {
		// The result is zero or negative, e.g. -0.25 * (300 - 100) = -50 pixels. Content that fits
		// gives 0.
		return (contentLengthTotal>contentLengthVisible) ?
				Math.round(getDisplayScrollInPercent() * (contentLengthTotal - contentLengthVisible)) : 0;
	}

	/**
	 * Returns the top position of the displayed content for a the scroll
	 * button.
	 * @param scrollBarLength Length of the scroll bar
	 * @return top position of the scroll button.
	 */ // note that is is displayed negative! so all coordinates from left to
	// right or bottom to top must be negated.
	public int getScrollBarButtonStart(int scrollBarLength) {
		// This negates the scroll length to a positive offset, e.g. 50 * 120 / 300 = 20 for a bar
		// of 120. contentLengthTotal must be nonzero.
		return -getDisplayScrollLength() * scrollBarLength / contentLengthTotal;
	}

	/**
	 * Returns the length of the scroll bar part that is currently visible.
	 * Essentially the height of the scroll button to display.
	 * @param scrollBarLength Length of the scroll bar 
	 * @return The height of the scroll button
	 */
	public int getScrollBarButtonLength(int scrollBarLength) {
		// Integer division truncates, e.g. 100 * 120 / 300 = 40.
		return contentLengthVisible * scrollBarLength/contentLengthTotal;
	}

	/**
	 * Indicates whether the active drag is at most a quarter of the face size.
	 * @return True when the drag distance is insignificant.
	 */
	public boolean isActiveDragOfInsignificantLength() {
		// With a face size of 64, drags of up to 16 pixels either way count as insignificant.
		return Math.abs(windowScrollPixelActiveDrag) <= inventoryFaceSize * 0.25f;
	}
}
