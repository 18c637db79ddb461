package com.valvobex.view.events;

/**
 * This listener is notified when the visible map area changes.
 */
public interface VisibleMapAreaChangeListener {

	/**
	 * Report a visible map area change.
	 */
	public void notifyMapAreaChanged();
}
