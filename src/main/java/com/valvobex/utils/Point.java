/*
 * Mutable integer pair; Direction and Rect write their results into a caller's instance through
 * set.
 */
package com.valvobex.utils;

/**
 * Mutable integer point.
 */
public class Point {
	public int x;
	public int y;

	public Point(int x, int y) {
		set(x, y);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
