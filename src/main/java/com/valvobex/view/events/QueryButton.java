/*
 * Describes a button with rectangular bounds and an action run against the communication service.
 */
package com.valvobex.view.events;

import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.utils.Rect;

public interface QueryButton {

	public abstract void executeButton(DarkfireCommunicationService communicationService);
	
	public abstract Rect getButtonBounds();

}
