package com.valvobex.state;

import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the skill list from SKILL commands. Skills whose rank dropped to 0 are kept apart in
 * zeroRankSkills and are not published.
 */
public class PlayerSkillManagerImpl extends StateManager<PlayerSkillState> {

	private static final Logger LOG = LoggerFactory.getLogger(PlayerSkillManagerImpl.class);

	private static final int FLAG_FACE_AND_NAME = 0x01;
	private static final int FLAG_RANK = 0x02;
	private static final int FLAG_RUNE = 0x04;
	private static final int FLAG_ENABLED = 0x08;
	private static final int FLAG_CATEGORY_PRICE = 0x10;
	private static final int FLAG_DURATION_REMAINING = 0x20;

	private final Map<Integer, PlayerSkill> skills;
	/**
	 * Skills whose rank dropped to 0; they move back to skills when their rank rises again.
	 */
	private final Map<Integer, PlayerSkill> zeroRankSkills;
	/** skill_id that the player has selected. 0 means no skill selected. */
	private int selectedSkill;

	private final Object modifyDataMutex = new Object();

	public PlayerSkillManagerImpl() {
		super(PlayerSkillState.class);
		skills = new HashMap<>();
		zeroRankSkills = new HashMap<>();
	}

	@Override
	public void clear() {
		synchronized (modifyDataMutex) {
			super.clear();
			skills.clear();
			zeroRankSkills.clear();
		}
	}

	@Override
	public boolean receivedUpdateCommand(CommandFromServer command) {
		if (CommandFromServerId.SKILL != command.getId()) {
			return false;
		}
		// One entry needs at least 3 bytes: a 2-byte id and a 1-byte flags field.
		if (command.getDataLength() <= 2) {
			LOG.error("Empty or too short skill command - ignored.", command.getId().name());
			return true;
		}

		try {
			// A parse exception stops the remaining entries and skips updateState, so earlier
			// entries of the same command change the skills without being published.
			updateStateByExecutingSkillCommand(command);
		} catch (SkillCommandParseException e) {
			LOG.error("Error while parsing stats command: {}", e.getMessage(), e);
		} catch (IOException e) {
			LOG.error("IOException while parsing stats command: {}", e.getMessage(), e);
		}

		return true;
	}

	private void updateStateByExecutingSkillCommand(CommandFromServer command) throws IOException, SkillCommandParseException {
		try (CommandDataInputStream dataStream = command.getCommandDataInputStream()) {
			synchronized (modifyDataMutex) {
				// A skill update command can contain multiple skill attribute updates
				while (dataStream.available() >= 3) {
					// Fewer than 3 remaining bytes cannot hold another entry's id and flags, so
					// they are left unread.
					parseOneSkillFromCommandData(dataStream);
				}
				updateState();
			}
		}
	}

	@Override
	protected void _updateState(PlayerSkillState newState) {
		// Only the skills table is published; zeroRankSkills is left out.
		newState.update(skills.values());
	}

	/**
	 * Parses one skill update from the given {@link CommandDataInputStream}. Several
	 * skill updates can be encoded in one skill command, so several calls to
	 * this method are necessary to fully process a skill command.
	 */
	private void parseOneSkillFromCommandData(CommandDataInputStream dataStream) throws IOException, SkillCommandParseException {
		PlayerSkill skill = null;
		final int skillId = dataStream.readUShort();
		final int flags = dataStream.readUChar();
		boolean isSkillFromZeroRankTable = false;

		// readUShort yields 0 to 65535, so only 0 is rejected here.
		if (skillId <= 0) {
			LOG.error("Invalid skillId {}.", skillId);
			throw new SkillCommandParseException("Invalid skillId " + skillId + ".");
		}

		// Creating a skill replaces any skill with the same id in skills, with rank, price factor,
		// rune and roundtime reset to 0.
		if ((flags & FLAG_FACE_AND_NAME) != 0) {
			final int faceId = dataStream.readUShort();
			final String name = dataStream.readString(500);
			skill = new PlayerSkill(skillId, faceId, name, 0, 0, 0, 0L);
			skills.put(skill.getSkillId(), skill);
			LOG.info("Added skill: {}, face({}), '{}'.", skill.getSkillId(), skill.getFace(), skill.getName());
			// The first skill created while nothing is selected becomes the selected skill.
			if (selectedSkill == 0) {
				selectedSkill = skillId;
			}
		}

		// If the skill was not just created, look it up by skillId.
		if (skill == null) {
			skill = skills.get(skillId);
		}
		// If it does not exist there yet, we look in the 0-rank table.
		if (skill == null) {
			skill = zeroRankSkills.get(skillId);
			isSkillFromZeroRankTable = true;
		}
		if (skill == null) {
			LOG.error("Received update for unknown skill: {}.", skillId);
			// Its payload is skipped, so the following entries are read at their own offsets.
			dataStream.skipBytes(((flags & FLAG_RANK) != 0 ? 2 : 0) + ((flags & FLAG_CATEGORY_PRICE) != 0 ? 1 : 0)
					+ ((flags & FLAG_RUNE) != 0 ? 2 : 0) + ((flags & FLAG_DURATION_REMAINING) != 0 ? 2 : 0));
		} else {
			// Payload order on the wire is face/name, rank, category price, rune, duration, not
			// bit order: rune (0x04) is a lower bit than price (0x10) but is read after it.
			if ((flags & FLAG_RANK) != 0) {
				final int rank = dataStream.readUShort();
				// Move the skill to another table when its rank changes from/to 0
				if (skill.getRank() != rank) {
					skill.setRank(rank);
					// Dropping to rank 0 clears the selection, whichever skill was selected.
					if (rank == 0) {
						if (skills.remove(skillId) != null) {
							zeroRankSkills.put(skillId, skill);
						} else {
							LOG.error("Could not remove skill from table: {}.", skillId);
						}
						selectedSkill = 0;
					} else if (isSkillFromZeroRankTable) {
						if (zeroRankSkills.remove(skillId) != null) {
							skills.put(skillId, skill);
						} else {
							LOG.error("Could not remove zeroRankSkills table: {}.", skillId);
						}
					}
				}
			}
			if ((flags & FLAG_CATEGORY_PRICE) != 0) {
				final int categoryPrice = dataStream.readUChar();
				skill.setCategoryPriceFactor(categoryPrice);
			}
			if ((flags & FLAG_RUNE) != 0) {
				final int runeType = dataStream.readUChar();
				final int runeLevel = dataStream.readUChar();
				skill.setRuneTypeAndLevel(runeType, runeLevel);
			}
			if ((flags & FLAG_DURATION_REMAINING) != 0) {
				final int ticksUntilActive = dataStream.readUShort();
				skill.setTicksUntilActive(ticksUntilActive);
			}
			// Every entry sets the enabled state, so an entry without FLAG_ENABLED disables the
			// skill.
			skill.setEnabled((flags & FLAG_ENABLED) != 0);
		}
	}

	private static final class SkillCommandParseException extends Exception {
		private SkillCommandParseException(String message) {
			super(message);
		}
	}
}
