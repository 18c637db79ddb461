/*
 * Checks that, for a player whose skill state is empty, the rune skill chooser draws no background
 * shapes and a touch enqueues no command.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.ServerGameState;
import com.valvobex.state.PlayerSkillState;
import org.junit.jupiter.api.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class QueryScreenComponentChooseSkillForRuneTest {

	@Test
	void aPlayerWithoutSkillsGetsNoIconsAndTouchesSendNothing() {
		// The mocked service hands out the mocked game state, which hands out a new, empty
		// PlayerSkillState.
		ServerGameState state = mock(ServerGameState.class);
		when(state.getPlayerSkillState()).thenReturn(new PlayerSkillState());
		DarkfireCommunicationService service = mock(DarkfireCommunicationService.class);
		when(service.getServerGameState()).thenReturn(state);
		ShapeRenderer shapes = mock(ShapeRenderer.class);

		QueryScreenComponentChooseSkillForRune component = new QueryScreenComponentChooseSkillForRune();
		component.init(300, 100);
		component.drawBackgroundShapes(state, shapes, null);
		component.notifyTouchDown(10, 10, service);

		// No interaction with the mocked ShapeRenderer means not even a background was drawn for
		// the empty list.
		verifyNoInteractions(shapes);
		verify(service, never()).enqueueCommandToSend(any());
	}
}
