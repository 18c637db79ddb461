/*
 * Maps keyboard key codes to direction bytes: 1 to 8 run clockwise from up, space or numpad 5
 * gives 0, and any other key gives 9.
 */
package com.valvobex.view.events;

import com.badlogic.gdx.Input.Keys;

public class KeyboardConfiguration {

	/**
	 * The diagonals 2, 4, 6 and 8 come only from numpad keys (e.g. NUMPAD_9 gives 2), because the
	 * arrow keys cover only the straight directions.
	 */
	public byte getDirectionFromKeyCode(int keyCode) {
		if (Keys.UP == keyCode || Keys.NUMPAD_8 == keyCode) {
			return 1;
		} else if (Keys.NUMPAD_9 == keyCode) {
			return 2;
		} else if (Keys.RIGHT == keyCode || Keys.NUMPAD_6 == keyCode) {
			return 3;
		} else if (Keys.NUMPAD_3 == keyCode) {
			return 4;
		} else if (Keys.DOWN == keyCode || Keys.NUMPAD_2 == keyCode) {
			return 5;
		} else if (Keys.NUMPAD_1 == keyCode) {
			return 6;
		} else if (Keys.LEFT == keyCode || Keys.NUMPAD_4 == keyCode) {
			return 7;
		} else if (Keys.NUMPAD_7 == keyCode) {
			return 8;
		} else if (Keys.SPACE == keyCode || Keys.NUMPAD_5 == keyCode) {
			// 0 activates APPLY_LEVER
			return 0;
		} else {
			// no direction requested
			return 9;
		}
	}

}
