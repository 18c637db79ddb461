/*
 * Identifies which chat button acted: opening or submitting say or shout.
 */
package com.valvobex.view.events;

public enum ChatButtonType {

	OPEN_SAY,
	
	OPEN_SHOUT,
	
	SUBMIT_SAY,
	
	SUBMIT_SHOUT
	
}
