/*
 * Declares the contract for painting darkness over a range of map tiles, plus the shared table of
 * shades that implementations pick from.
 */
package com.valvobex.view.environment;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.faces.AnimationTime;
import com.valvobex.state.MapState;
import com.valvobex.utils.ColorUtils;

public interface DarknessPaintStrategy {

	/**
	 * Twelve black shades whose opacity rises in steps of .075, from .075 to .9; implementations
	 * index it with a darkness value 1 to 12 as value-1.
	 */
	Color[] DARKNESS_COLOR = new Color[] {
			ColorUtils.parseColor("000000", .075f),
			ColorUtils.parseColor("000000", .15f),
			ColorUtils.parseColor("000000", .22500001f),
			ColorUtils.parseColor("000000", .3f),
			ColorUtils.parseColor("000000", .375f),
			ColorUtils.parseColor("000000", .45000002f),
			ColorUtils.parseColor("000000", .52500004f),
			ColorUtils.parseColor("000000", .6f),
			ColorUtils.parseColor("000000", .675f),
			ColorUtils.parseColor("000000", .75f),
			ColorUtils.parseColor("000000", .82500005f),
			ColorUtils.parseColor("000000", .90000004f),
	};

	/**
	 * Both implementations shown treat the min and max indices as inclusive.
	 */
	void drawMapEnvironment(MapState mapState, AnimationTime animationTime, ShapeRenderer shapeRenderer, int indexMinX, int indexMaxX,
			int indexMinY, int indexMaxY);
}
