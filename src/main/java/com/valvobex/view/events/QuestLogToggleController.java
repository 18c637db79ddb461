/*
 * Declares one no-argument callback used to signal a quest log toggle.
 */
package com.valvobex.view.events;

public interface QuestLogToggleController {

	void notifyToggleQuestLogDialog();
	
}
