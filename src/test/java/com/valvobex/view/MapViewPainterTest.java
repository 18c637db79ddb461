package com.valvobex.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.valvobex.HeadlessGdx;
import com.valvobex.utils.Rect;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class MapViewPainterTest {

	@Test
	void touchesMapToTheEightDirectionsTheCentreAndOutside() {
		GdxNativesLoader.load();
		Gdx.gl = HeadlessGdx.mockGl();
		Graphics graphics = mock(Graphics.class);
		when(graphics.getWidth()).thenReturn(600);
		when(graphics.getHeight()).thenReturn(416);
		Gdx.graphics = graphics;
		MapViewPainter painter = new MapViewPainter();
		Rect map = new Rect(0, 0, 416, 416);
		painter.notifyScreenResize(600, 416, map, map, false);

		int[][] touches = {{208, 208, 0}, {208, 20, 1}, {400, 20, 2}, {400, 208, 3}, {400, 400, 4},
				{208, 400, 5}, {20, 400, 6}, {20, 208, 7}, {20, 20, 8}, {500, 208, 9}};
		for (int[] touch : touches) {
			assertEquals(touch[2], painter.getDirectionFromMapViewCoordinate(touch[0], touch[1]), "touch at " + touch[0] + "," + touch[1]);
		}
	}
}
