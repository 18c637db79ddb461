/*
 * Feeds ITEMS and EXAMINE payloads into a GameObjectManagerImpl and checks whether each object
 * lands in the inventory, ground or spells list. The items helper wraps a writer's bytes in one
 * ITEMS command, and item writes one object record in the order the manager reads it.
 */
package com.valvobex.state;

import com.valvobex.HeadlessGdx;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameObjectManagerImplTest {
	private final GameObjectManagerImpl manager = new GameObjectManagerImpl();

	@BeforeAll
	static void logging() {
		HeadlessGdx.installImmediateApp();
	}

	private void items(HeadlessGdx.Writer writer) {
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.ITEMS, HeadlessGdx.payload(writer)));
	}

	/**
	 * Besides the caller's window and update flags, the bits added here go with the face (fixed at
	 * 7), name, count and action fields written below, so no weight or state is sent.
	 */
	private static void item(DataOutputStream out, int flags, int oid, String name, int nrof, int... actions) throws IOException {
		out.writeShort(flags | 0x8 | 0x20 | 0x40 | 0x100);
		out.writeInt(oid);
		out.writeShort(7);
		out.write(name.getBytes());
		out.write(0);
		out.writeInt(nrof);
		out.writeByte(actions.length);
		for (int action : actions) {
			out.writeByte(action);
		}
	}

	private static List<Integer> actions(GameObject object) {
		List<Integer> actions = new ArrayList<>();
		object.copyAllActionsTo(actions);
		return actions;
	}

	@Test
	void objectsMoveBetweenWindowsAndAreRemoved() {
		// Bread has the inventory flag 0x2, while the arrows and the wheel have none, so the
		// ground gets two objects.
		items(out -> {
			item(out, 0x2, 1, "bread", 3, 1);
			item(out, 0, 2, "arrows", 20, 101, 102);
			item(out, 0, 3, "wheel", 1, 14);
		});
		assertEquals(1, manager.getState().getInventory().size());
		assertEquals(2, manager.getState().getGround().size());

		// the bread is dropped: an update without the inventory flag moves it to the ground, last
		items(out -> item(out, 0x1, 1, "bread", 2, 1, 13));
		List<GameObject> ground = manager.getState().getGround();
		assertEquals(0, manager.getState().getInventory().size());
		// The bread is appended after the arrows and the wheel, and its count 3 and action 1 are
		// replaced by count 2 and actions 1 and 13.
		assertEquals("bread", ground.get(ground.size() - 1).getName());
		assertEquals(2, ground.get(ground.size() - 1).getNrof());
		assertEquals(List.of(1, 13), actions(ground.get(ground.size() - 1)));

		// flags 0 remove an object
		items(out -> {
			// A removal record is flags 0 and the oid; removing the arrows leaves the wheel and
			// the bread.
			out.writeShort(0);
			out.writeInt(2);
		});
		assertEquals(2, manager.getState().getGround().size());
	}

	@Test
	void spellEffectsKeepTheirPlaceAndIgnoreCounts() {
		// Flag 0x4 files haste under spells; the later update neither moves it to the ground nor
		// changes its count of 1.
		items(out -> item(out, 0x4, 9, "haste", 1));
		items(out -> item(out, 0x1, 9, "haste", 5));
		assertEquals(1, manager.getState().getSpells().size());
		assertEquals(1, manager.getState().getSpells().get(0).getNrof());
		assertTrue(manager.getState().getGround().isEmpty());
	}

	@Test
	void examineInfoGoesToTheKnownObjectOnly() {
		items(out -> item(out, 0x2, 5, "sword", 1, 4));
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.EXAMINE, HeadlessGdx.payload(out -> {
			out.writeInt(5);
			out.write("heavy\0sharp\0".getBytes());
		})));
		GameObject sword = manager.getState().getInventory().get(0);
		assertTrue(sword.isExamined());
		assertEquals("heavy", sword.getEquipmentText());
		assertEquals("sharp", sword.getValueText());
	}
}
