package com.valvobex.view.events;

/**
 * Tells which input source's release may stop a long-press action.
 */
public enum LongPressType {
	/**
	 * The direction is derived from the touch coordinates.
	 */
	TOUCH_DIRECTION,
	
	/**
	 * The direction is determined from the keyboard.
	 */
	KEY_DIRECTION;
	
}
