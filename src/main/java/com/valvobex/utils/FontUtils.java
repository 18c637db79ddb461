/*
 * Computes the top offset that vertically centers a laid-out text block within a given height,
 * e.g. (40 − 20) / 2 = 10.
 */
package com.valvobex.utils;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

public class FontUtils {
	private FontUtils() {
	}

	public static float getGlyphVerticalAlignedTop(GlyphLayout glyphLayout, BitmapFont font, int heightToAlignWith) {
		return (heightToAlignWith - glyphLayout.height) / 2f;
	}
}
