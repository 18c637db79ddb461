/*
 * Checks which message lines are drawn by MessageWindowPainter and kept by
 * MapViewOverlayComponent. A real desktop font is generated once on a mocked GL and MockGraphics,
 * and receive sends each text as a MESSAGE with colour byte 0, so every test builds its message
 * ring from plain text.
 */
package com.valvobex.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.valvobex.ClientHarness;
import com.valvobex.HeadlessGdx;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.state.MessageState;
import com.valvobex.state.MessageStateManagerImpl;
import com.valvobex.utils.Rect;
import com.valvobex.view.fonts.FontServiceImpl;
import com.valvobex.view.screencomponents.ChatComponent;
import com.valvobex.view.screencomponents.MapViewOverlayComponent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** The message lines of the sidebar and chat windows and of the map view. */
class MessageLinesTest {
	/**
	 * Shared by all tests and set up in font() after Gdx.gl and Gdx.graphics are replaced.
	 */
	private static BitmapFont font;

	@BeforeAll
	static void font() {
		HeadlessGdx.installImmediateApp();
		GdxNativesLoader.load();
		Gdx.gl = Gdx.gl20 = HeadlessGdx.mockGl();
		Gdx.graphics = new MockGraphics();
		FontServiceImpl fonts = new FontServiceImpl();
		fonts.generateFonts(HeadlessGdx.WIDTH, HeadlessGdx.HEIGHT);
		font = fonts.getDesktopFont();
	}

	private static void receive(MessageStateManagerImpl manager, String text) {
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.MESSAGE, ("\0" + text).getBytes()));
	}

	@Test
	void theMessageWindowStopsAtTheMessageThatDoesNotFitBelowItsTop() {
		MessageStateManagerImpl manager = new MessageStateManagerImpl();
		receive(manager, "three");
		receive(manager, "two");
		receive(manager, "one");
		MessageWindowPainter painter = new MessageWindowPainter(false);
		// The area is 2.5 line heights tall, so of the three messages only two fit below its top,
		// and the spied font must see exactly two draw calls.
		painter.notifyScreenResize(new Rect(0, 100, 300, 100 + Math.round(font.getLineHeight() * 2.5f)));
		BitmapFont spiedFont = spy(font);

		painter.drawMessageArea(manager.getState(), mock(SpriteBatch.class), spiedFont);

		verify(spiedFont, times(2)).draw(any(), any(GlyphLayout.class), anyFloat(), anyFloat());
	}

	@Test
	void theMapViewDropsLinesThatNoLongerHaveAMessage() {
		MessageStateManagerImpl manager = new MessageStateManagerImpl();
		ServerGameState state = mock(ServerGameState.class);
		MessageState[] shown = new MessageState[1];
		// The answer reads shown[0] on each call, so the test can hand the overlay a new message
		// state between draws.
		when(state.getMessageState()).thenAnswer(invocation -> shown[0]);
		MapViewOverlayComponent overlay = new MapViewOverlayComponent(mock(ChatComponent.class));
		overlay.notifyScreenResize(HeadlessGdx.WIDTH, HeadlessGdx.HEIGHT, 0, 0, 400, 300);
		overlay.setActive(true);

		// "hungry" repeated until the message ring is full pushes out the one older message
		receive(manager, "older");
		for (int i = 1; i < MessageState.MESSAGE_BUFFER_SIZE; i++) {
			receive(manager, "hungry");
		}
		shown[0] = manager.getState();
		overlay.drawMainShapes(state, mock(ShapeRenderer.class), font, new AnimationTime(), 40);
		// The SIZE - 1 repeats of hungry take one line and older a second, and the third line
		// stays null.
		assertArrayEquals(new String[] {"hungry", "older", null}, ClientHarness.field(overlay, "glyphLayoutTextMessage"));

		// One more hungry pushes older out of the ring, so its line is dropped rather than kept.
		receive(manager, "hungry");
		shown[0] = manager.getState();
		overlay.drawMainShapes(state, mock(ShapeRenderer.class), font, new AnimationTime(), 40);
		assertArrayEquals(new String[] {"hungry", null, null}, ClientHarness.field(overlay, "glyphLayoutTextMessage"));
	}
}
