package com.valvobex.state;

import com.valvobex.HeadlessGdx;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** STATS and SKILL commands, in the wire order that the parsers rest on. */
class PlayerStateManagersTest {

	@BeforeAll
	static void logging() {
		HeadlessGdx.installImmediateApp();
	}

	@Test
	void statsAreReadInWireOrderAndSkipUnknownResistances() {
		PlayerAttributesManagerImpl manager = new PlayerAttributesManagerImpl();
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.STATS, HeadlessGdx.payload(out -> {
			out.writeInt(0x0001 | 0x0002 | 0x80000 | 0x0100 | 0x4000000 | 0x0200);
			out.writeInt(40); // hp
			out.writeInt(50); // max hp
			out.writeInt(8); // armour class comes before the resistances
			out.writeByte(2);
			out.writeByte(99); // an unknown resistance type is read past
			out.writeInt(7);
			out.writeByte(3);
			out.writeInt(15);
			out.writeShort(2); // skill progress: skill 4 at 60, skill 5 removed
			out.writeShort(4);
			out.writeByte(60);
			out.writeShort(5);
			out.writeByte(0);
			out.write("ann\0".getBytes());
		})));
		PlayerAttributesState state = manager.getState();
		assertTrue(state.isValidState());
		assertEquals(40, state.getHp());
		assertEquals(50, state.getMaxHp());
		assertEquals(15, state.getResistance(3));
		assertEquals(1, state.getNrofNonzeroResistances());
		assertEquals(60, state.getSkillProgressInPercent(4));
		assertNull(state.getSkillProgressInPercent(5));
		assertEquals("ann", state.getName());
	}

	@Test
	void skillsAtRankZeroAreHiddenAndComeBackAndUpdatesSetTheEnabledState() {
		PlayerSkillManagerImpl manager = new PlayerSkillManagerImpl();
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.SKILL, HeadlessGdx.payload(out -> {
			out.writeShort(3);
			out.writeByte(0x01 | 0x02 | 0x08 | 0x10 | 0x04);
			out.writeShort(20); // face
			out.write("heal\0".getBytes());
			out.writeShort(2); // rank
			out.writeByte(5); // price comes before the rune
			out.writeByte(1); // rune type
			out.writeByte(2); // rune level
		})));
		PlayerSkill heal = manager.getState().getSkills().get(0);
		assertEquals(2, heal.getRuneLevel());
		assertEquals(5, heal.getCategoryPriceFactor());
		assertTrue(heal.isEnabled());

		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.SKILL, new byte[] {0, 3, 0x02, 0, 0}));
		assertTrue(manager.getState().getSkills().isEmpty());
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.SKILL, new byte[] {0, 3, 0x02, 0, 1}));
		assertEquals(1, manager.getState().getSkills().size());
		assertFalse(manager.getState().getSkills().get(0).isEnabled());

		// an update for an unknown skill 9 is read past, so skill 3's entry after it is read right
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.SKILL, new byte[] {0, 9, 0x02 | 0x20, 0, 4, 0, 7, 0, 3, 0x10 | 0x08, 6}));
		assertEquals(6, manager.getState().getSkills().get(0).getCategoryPriceFactor());
		assertTrue(manager.getState().getSkills().get(0).isEnabled());
	}
}
