package com.valvobex.utils;

/**
 * Integer rectangle in canvas coordinates. The canvas y grows downwards, so top <= bottom. Right
 * and bottom are exclusive.
 */
public class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		set(left, top, right, bottom);
	}

	public void set(Rect other) {
		set(other.left, other.top, other.right, other.bottom);
	}

	public void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void setXYWidthHeight(int x, int y, int width, int height) {
		set(x, y, x + width, y + height);
	}

	public int getWidth() {
		return right - left;
	}

	public int getHeight() {
		return bottom - top;
	}

	public void offset(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public boolean isPointInside(int x, int y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public boolean intersects(Rect other) {
		return left < other.right && other.left < right && top < other.bottom && other.top < bottom;
	}

	public boolean isContainedEntirelyIn(Rect other) {
		return left >= other.left && right <= other.right && top >= other.top && bottom <= other.bottom;
	}

	/**
	 * Writes the overlap of this rect and the other one into result and returns result.
	 */
	public Rect getIntersectionWith(Rect other, Rect result) {
		result.set(Math.max(left, other.left), Math.max(top, other.top),
				Math.min(right, other.right), Math.min(bottom, other.bottom));
		return result;
	}

	public void setPointToMiddle(Point point) {
		point.set((left + right) / 2, (top + bottom) / 2);
	}
}
