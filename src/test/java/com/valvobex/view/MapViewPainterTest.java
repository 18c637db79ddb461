/*
 * Builds a MapViewPainter on a mocked GL and a mocked 600 x 416 screen, then checks which
 * direction a touch on the map gives and that a too-dark empty tile draws nothing.
 */
package com.valvobex.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.valvobex.HeadlessGdx;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.faces.AnimationTime;
import com.valvobex.state.MapStateManagerImpl;
import com.valvobex.utils.Rect;
import com.valvobex.view.environment.DarknessPaintStrategyMovingImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class MapViewPainterTest {

	private static MapViewPainter painter() {
		GdxNativesLoader.load();
		Gdx.gl = HeadlessGdx.mockGl();
		Graphics graphics = mock(Graphics.class);
		when(graphics.getWidth()).thenReturn(600);
		when(graphics.getHeight()).thenReturn(416);
		Gdx.graphics = graphics;
		return new MapViewPainter();
	}

	@Test
	void touchesMapToTheEightDirectionsTheCentreAndOutside() {
		MapViewPainter painter = painter();
		Rect map = new Rect(0, 0, 416, 416);
		painter.notifyScreenResize(600, 416, map, map, false);

		// Each row is x, y and the expected code: 0 at the centre, 1 at the middle of the y = 20
		// side, 2 to 8 going round the edges towards larger x first, and 9 at x 500, right of the
		// 416-wide map.
		int[][] touches = {{208, 208, 0}, {208, 20, 1}, {400, 20, 2}, {400, 208, 3}, {400, 400, 4},
				{208, 400, 5}, {20, 400, 6}, {20, 208, 7}, {20, 20, 8}, {500, 208, 9}};
		for (int[] touch : touches) {
			assertEquals(touch[2], painter.getDirectionFromMapViewCoordinate(touch[0], touch[1]), "touch at " + touch[0] + "," + touch[1]);
		}
	}

	@Test
	void darknessBeyondTheColourTableIsNotDrawnOnAnEmptyTile() {
		MapViewPainter painter = painter();
		HeadlessGdx.installImmediateApp();
		MapStateManagerImpl manager = new MapStateManagerImpl();
		// tile x=1, y=1: no face, darkness 13
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.MAP, new byte[] {9, 0, 0x20, 13}));
		ShapeRenderer shapes = mock(ShapeRenderer.class);

		new DarknessPaintStrategyMovingImpl(painter).drawMapEnvironment(manager.getState(), new AnimationTime(), shapes, 1, 12, 1, 12);

		// With a mocked ShapeRenderer, no interaction at all shows that neither the tile nor its
		// darkness was painted.
		verifyNoInteractions(shapes);
	}
}
