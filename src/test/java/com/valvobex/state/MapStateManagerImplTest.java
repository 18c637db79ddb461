/*
 * Drives MapStateManagerImpl with raw MAP payloads and reads back its face, direction, darkness
 * and scroll fields. Each payload starts with a scroll code, 9 for a full map, followed by tile
 * records that begin with a coordinate byte y * 13 + x.
 */
package com.valvobex.state;

import com.badlogic.gdx.ApplicationAdapter;
import com.valvobex.HeadlessGdx;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MapStateManagerImplTest {

	@Test
	void scrollCodeShiftsFacesOneTileTheOppositeWay() {
		try (HeadlessGdx gdx = new HeadlessGdx(new ApplicationAdapter() {
		})) {
			MapStateManagerImpl manager = new MapStateManagerImpl();
			// full map: tile x=7, y=7 (coordinate 6 * 13 + 6) gets face 5 on layer 0
			manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.MAP, new byte[] {9, 84, 0, 0, 5}));
			// the player steps right (3): the view scrolls and the face moves one tile left
			manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.MAP, new byte[] {3}));
			// This test runs a real headless application, so it waits until scroll direction 3
			// shows in the state before reading the arrays.
			HeadlessGdx.awaitTrue("second map command applied", () -> manager.getState() != null && manager.getState().getMapScrollDirection() == 3);

			int[][] layer0 = manager.getState().getFaceArray()[0];
			assertEquals(5, layer0[6][7]);
			assertEquals(0, layer0[7][7]);
			assertEquals(3, manager.getState().getDirection()[0][6][7]);
			assertEquals(1, manager.getState().getMapScrollX());
		}
	}

	@Test
	void tileRecordsFillLayersAndDarknessAndTheClearCodeEmptiesTheTile() {
		HeadlessGdx.installImmediateApp();
		MapStateManagerImpl manager = new MapStateManagerImpl();
		// tile x=1, y=1: floor 1 (more follows), face 0, then darkness 5 that takes no layer
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.MAP,
				new byte[] {9, 0, (byte) 0x80, 0, 1, (byte) 0x80, 0, 0, 0x20, 5}));
		// After the floor record, the face 0 record still takes layer 1, stored as 0xfffd, while
		// the 0x20 darkness record fills the environment and leaves layer 2 at 0.
		MapState state = manager.getState();
		assertEquals(1, state.getFaceArray()[0][1][1]);
		assertEquals(0xfffd, state.getFaceArray()[1][1][1]);
		assertEquals(0, state.getFaceArray()[2][1][1]);
		assertEquals(5, state.getEnvironment()[1][1]);

		// Scroll code 0, then tile 0 with code 10, empties both the layers and the darkness of
		// tile 1,1.
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.MAP, new byte[] {0, 0, 10}));
		state = manager.getState();
		assertEquals(0, state.getFaceArray()[0][1][1]);
		assertEquals(0, state.getEnvironment()[1][1]);
	}
}
