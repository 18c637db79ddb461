/*
 * Registers item actions and count sliders at x ranges 0-10, 10-20 and 20-30 of a ground menu,
 * presses them by x, and compares the bytes of the command the mocked service receives.
 */
package com.valvobex.view.events.state;

import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.utils.Rect;
import com.valvobex.view.ItemAction;
import com.valvobex.view.screencomponents.InventoryAndGroundComponent;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

class ItemActionMenuStateTest {
	private final ItemActionMenuState menu = new ItemActionMenuState(new InventoryAndGroundComponent(InventoryAndGroundComponent.InvGroundType.GROUND));
	private final DarkfireCommunicationService service = mock(DarkfireCommunicationService.class);

	private void press(int x) {
		menu.getMenuEntryAtCoordinate(x, 5).sendActionCommand(service);
	}

	private byte[] sent() {
		ArgumentCaptor<CommandToServer> command = ArgumentCaptor.forClass(CommandToServer.class);
		verify(service).enqueueCommandToSend(command.capture());
		// The captured command is printed into a buffer and only the written part returned, so
		// tests compare the whole frame.
		ByteBuffer buffer = ByteBuffer.allocate(50);
		command.getValue().printCommandTo(buffer);
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	@Test
	void theCountCyclesBetweenAllAndTheStackAndIsSentWithGet() {
		menu.resetMenuState();
		menu.setSelectedObjectNrof(3);
		menu.registerActionMenu(7, ItemAction.GET.getId(), new Rect(0, 0, 10, 10));
		menu.registerActionMenuSlider(ItemAction.GET.getId(), false, new Rect(10, 0, 20, 10));
		menu.registerActionMenuSlider(ItemAction.GET.getId(), true, new Rect(20, 0, 30, 10));

		// From a stack of 3 the slider at x 20-30 counts 1, 2, then -1 on reaching 3; the one at x
		// 10-20 takes -1 back to 2.
		press(25);
		assertEquals(1, menu.getCountGet());
		press(25);
		press(25);
		assertEquals(-1, menu.getCountGet(), "reaching the stack size means all");
		press(15);
		assertEquals(2, menu.getCountGet());

		press(5);
		// The bytes are command 58, payload length 8, oid 7 and count 2.
		assertArrayEquals(new byte[] {0, 58, 0, 8, 0, 0, 0, 7, 0, 0, 0, 2}, sent());
	}

	@Test
	void getWithoutAChosenCountSendsTheObjectAlone() {
		menu.resetMenuState();
		menu.registerActionMenu(7, ItemAction.GET_ALL.getId(), new Rect(0, 0, 10, 10));
		press(5);
		// Without a chosen count the payload is the 4-byte oid alone.
		assertArrayEquals(new byte[] {0, 58, 0, 4, 0, 0, 0, 7}, sent());
	}
}
