/*
 * Paints a darkness rectangle over every tile in the inclusive index range whose layer-0 face
 * entry is nonzero and whose darkness value is 1 to 12. Every rectangle is shifted by the map's
 * single scroll direction, and unlike the moving strategy nothing is trimmed and no gaps are
 * filled.
 */
package com.valvobex.view.environment;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.faces.AnimationTime;
import com.valvobex.state.MapState;
import com.valvobex.utils.Rect;
import com.valvobex.view.MapViewPainter;

public class DarknessPaintStrategySimpleImpl implements DarknessPaintStrategy {

	private final MapViewPainter mapViewPainter;
	private final Rect destRect;

	public DarknessPaintStrategySimpleImpl(MapViewPainter mapViewPainter) {
		this.mapViewPainter = mapViewPainter;
		destRect = new Rect();
	}

	@Override
	public void drawMapEnvironment(MapState mapState, AnimationTime animationTime, ShapeRenderer shapeRenderer, int indexMinX, int indexMaxX,
			int indexMinY, int indexMaxY) {
		float iconSizeScaledToFit = 32f;
		// One direction for all tiles, so the whole darkness layer moves as one block.
		byte mapScrollDirection = mapState.getMapScrollDirection();
		float moveDistance = mapState.getMoveDistance(iconSizeScaledToFit, animationTime);
		for (int y = indexMinY; y<=indexMaxY; y++) {
			for (int x = indexMinX; x<=indexMaxX; x++) {
				if (mapState.getFaceArray()[0][x][y] != 0) {
					byte environmentValue = mapState.getEnvironment()[x][y];
					// Values outside 1 to 12 have no shade, since DARKNESS_COLOR is indexed by
					// value-1.
					if (environmentValue < 1 || environmentValue > 12) continue;
					mapViewPainter.setDestRectToMapIconCoordinate(iconSizeScaledToFit, y, x, mapScrollDirection, moveDistance, destRect);
					shapeRenderer.setColor(DARKNESS_COLOR[environmentValue-1]);
					shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
				}
			}
		}
	}
}
