/*
 * Declares one no-argument callback used to signal a chat toggle.
 */
package com.valvobex.view.events;

public interface ChatToggleController {

	void notifyToggleChat();
	
}
