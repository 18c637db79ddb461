package com.valvobex.state;

import com.valvobex.utils.Point;

/**
 * The client's direction codes, clockwise from up: 1 up, 2 up-right, 3 right, 4 down-right, 5
 * down, 6 down-left, 7 left, 8 up-left. The y axis grows downwards. Any other code makes no step.
 */
public class Direction {
	private static final int[] DX = {0, 0, 1, 1, 1, 0, -1, -1, -1};
	private static final int[] DY = {0, -1, -1, 0, 1, 1, 1, 0, -1};

	private Direction() {
	}

	private static boolean isStep(byte direction) {
		return direction >= 1 && direction <= 8;
	}

	/**
	 * Writes the offset of the given distance in the given direction into result.
	 */
	public static void directionToXY(byte direction, int distance, Point result) {
		if (isStep(direction)) {
			result.set(DX[direction] * distance, DY[direction] * distance);
		} else {
			result.set(0, 0);
		}
	}

	public static Point directionToXY(byte direction, int distance) {
		Point result = new Point(0, 0);
		directionToXY(direction, distance, result);
		return result;
	}

	/**
	 * Returns the code whose step matches the signs of dx and dy, or 0 for no step.
	 */
	public static byte xyToDirection(int dx, int dy) {
		for (byte direction = 1; direction <= 8; direction++) {
			if (DX[direction] == Integer.signum(dx) && DY[direction] == Integer.signum(dy)) {
				return direction;
			}
		}
		return 0;
	}

	/**
	 * Codes without a step are returned unchanged.
	 */
	public static byte getOppositeDirection(byte direction) {
		return isStep(direction) ? (byte) ((direction + 3) % 8 + 1) : direction;
	}
}
