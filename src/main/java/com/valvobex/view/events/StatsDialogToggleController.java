package com.valvobex.view.events;

/**
 * This interface is used to implement the listener pattern for buttons to toggle
 * the stats dialog.
 *
 */
public interface StatsDialogToggleController {
	
	
	/**
	 * Tells the connected classes to invert the stats dialog visibility.
	 */
	public void notifyToggleStatsDialog();
}
