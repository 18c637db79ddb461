/*
 * Holds the player's stats as sent by the server and serves them through the PlayerAttributesState
 * getters, returning itself from getState. receivedUpdateCommand accepts only STATS commands
 * longer than 4 bytes. It then takes modifyDataMutex, expires an old weight-change timestamp and
 * applies the command's fields. Each command starts with an int bit mask, and only the fields
 * whose bit is set follow, in the fixed order that updateStateByExecutingStatsCommand reads them.
 * clear resets the state under the same mutex, while the getters read fields without locking.
 */
package com.valvobex.state;

import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerAttributesManagerImpl extends StateManager<PlayerAttributesState> implements PlayerAttributesState {

	private static final Logger LOG = LoggerFactory.getLogger(PlayerAttributesManagerImpl.class);

	/**
	 * Bit masks for the leading flags int. The wire layout comes from the read order in
	 * updateStateByExecutingStatsCommand, not from the bit values: AC (0x80000), for example, is
	 * read right after max HP.
	 */
	private static final int UPD_HP = 0x0001;
	private static final int UPD_MAXHP = 0x0002;
	private static final int UPD_MANA = 0x0004;
	private static final int UPD_MAXMANA = 0x0008;
	private static final int UPD_STAMINA = 0x0010;
	private static final int UPD_MAXSTAMINA = 0x0020;
	private static final int UPD_FOOD = 0x0040;
	private static final int UPD_MAXFOOD = 0x0080;
	private static final int UPD_RESIST = 0x0100;
	private static final int UPD_NAME = 0x0200;

	private static final int UPD_LEVEL = 0x0400;
	private static final int UPD_FREE_STP = 0x0800;
	private static final int UPD_SPIRITUAL_POWER = 0x1000;
	private static final int UPD_WEAPON_MASTERY = 0x2000;
	private static final int UPD_VITALITY = 0x4000;
	private static final int UPD_INTELLECT = 0x8000;
	private static final int UPD_MAGIC_POTENTIAL = 0x10000;
	private static final int UPD_WEIGHT = 0x20000;
	private static final int UPD_MAXWEIGHT = 0x40000;

	private static final int UPD_AC = 0x80000;
	private static final int UPD_WC = 0x100000;
	private static final int UPD_LVL_PROGRESS = 0x200000;

	private static final int UPD_VALOR = 0x400000;
	private static final int UPD_MAXVALOR = 0x800000;
	private static final int UPD_BALANCE = 0x1000000;
	private static final int UPD_MAXBALANCE = 0x2000000;
	private static final int UPD_SKILLPROGRESS = 0x4000000;

	/**
	 * Serialises the writers, receivedUpdateCommand and clear, so a reset cannot interleave with a
	 * half-applied command; getters do not take it.
	 */
	private final Object modifyDataMutex = new Object();
	/**
	 * Becomes true only after a stats command has been fully parsed, and goes back to false on
	 * clear.
	 */
	private boolean validState = false;
	private int hp;
	private int valor;
	private int mana;
	private int balance;
	private int stamina;

	private int maxHp;
	private int maxValor;
	private int maxMana;
	private int maxBalance;
	private int maxStamina;

	private int level;
	private int statFreePoints;
	private int statSpiritualPower;
	private int statWeaponMastery;
	private int statVitality;
	private int statIntellect;
	private int statMagicPotential;
	private int m_dSpiritualPower;
	private int m_dWeaponMastery;
	private int m_dVitality;
	private int m_dIntellect;
	private int m_dMagicPotential;
	private int weight;
	private int maxWeight;
	/** Time in milliseconds when the weight last changed. 0 when currently stable. */
	private long lastWeightChangeMillisTime;

	private String name;

	private int ac;
	private int wc;
	private int levelUpProgress;
	/**
	 * Holds only positive progress values; a zero from the server removes the entry. The
	 * concurrent map lets getters read it while the parser writes.
	 */
	private final Map<Integer, Integer> skillProgressById;
	/**
	 * Indexed by attack type, with MAX_ATTACK_TYPE_VALUE (20) slots, so valid types are 0..19.
	 */
	private int[] resistanceValue;

	public PlayerAttributesManagerImpl() {
		super(PlayerAttributesState.class);
		this.skillProgressById = new ConcurrentHashMap<>(16, 0.75f, 3);
		this.resistanceValue = new int[PlayerAttributesState.MAX_ATTACK_TYPE_VALUE];
	}

	@Override
	public boolean receivedUpdateCommand(CommandFromServer command) {
		// False means this manager did not handle the command. Every STATS command returns true,
		// even when it is too short or fails to parse.
		if (CommandFromServerId.STATS != command.getId()) {
			return false;
		}

		// The first 4 bytes are the flags int, so a command of 4 bytes or fewer carries no field
		// data.
		if (command.getDataLength() <= 4) {
			LOG.error("Empty or too short stats command - ignored.", command.getId().name());
			return true;
		}

		try {
			synchronized (modifyDataMutex) {
				// The expired timestamp is cleared first, so a weight change in this command can
				// store a fresh one that is not wiped straight away.
				cleanupLastWeightChangeTimeData();
				updateStateByExecutingStatsCommand(command);
			}
		} catch (IOException e) {
			LOG.error("IOException while parsing stats command: {}", e.getMessage(), e);
		}
		return true;
	}

	@Override
	public PlayerAttributesState getState() {
		return this;
	}

	@Override
	protected void _updateState(PlayerAttributesState newState) {
		// Nothing to do
	}

	private void updateStateByExecutingStatsCommand(CommandFromServer command) throws IOException {
		try (CommandDataInputStream dataStream = command.getCommandDataInputStream()) {
			// Example: flags 0x0003 means the data continues with an hp int followed by a maxHp
			// int, and nothing else.
			final int flags = dataStream.readInt();

			if ((flags & UPD_HP) != 0) {
				this.hp = dataStream.readInt();
			}
			if ((flags & UPD_MAXHP) != 0) {
				this.maxHp = dataStream.readInt();
			}
			if ((flags & UPD_AC) != 0) {
				this.ac = dataStream.readInt();
			}
			if ((flags & UPD_RESIST) != 0) {
				// Reads a count byte, then that many pairs of a type byte and an int value.
				// Out-of-range types are still read but dropped, so the stream stays aligned for
				// the fields that follow.
				final int nrofResists = dataStream.readUChar();
				for (int i = 0; i < nrofResists; i++) {
					final int att = dataStream.readUChar();
					final int rvalue = dataStream.readInt();
					if (att >= 0 && att < resistanceValue.length) {
						resistanceValue[att] = rvalue;
					} else {
						LOG.error("Invalid resistance type '{}' - ignored.", att);
					}
				}
			}
			if ((flags & UPD_WC) != 0) {
				this.wc = dataStream.readInt();
			}
			if ((flags & UPD_MANA) != 0) {
				this.mana = dataStream.readInt();
			}
			if ((flags & UPD_MAXMANA) != 0) {
				this.maxMana = dataStream.readInt();
			}
			if ((flags & UPD_VALOR) != 0) {
				this.valor = dataStream.readInt();
			}
			if ((flags & UPD_MAXVALOR) != 0) {
				this.maxValor = dataStream.readInt();
			}
			if ((flags & UPD_BALANCE) != 0) {
				this.balance = dataStream.readInt();
			}
			if ((flags & UPD_MAXBALANCE) != 0) {
				this.maxBalance = dataStream.readInt();
			}
			if ((flags & UPD_SKILLPROGRESS) != 0) {
				// Reads an unsigned short count, then (short id, unsigned byte percent) pairs. A
				// percent of 0 removes the id, so getSkillProgressInPercent then returns null.
				final int nrofChangedSkills = dataStream.readUShort();
				for (int i = 0; i < nrofChangedSkills; i++) {
					final int skillId = dataStream.readShort();
					final int skillProgressValue = dataStream.readUChar();
					if (skillProgressValue > 0) {
						skillProgressById.put(skillId, skillProgressValue);
					} else {
						skillProgressById.remove(skillId);
					}
				}
			}
			if ((flags & UPD_LEVEL) != 0) {
				this.level = dataStream.readInt();
			}
			if ((flags & UPD_LVL_PROGRESS) != 0) {
				// Read as a signed short, so the value is limited to -32768..32767.
				this.levelUpProgress = dataStream.readShort();
			}
			if ((flags & UPD_STAMINA) != 0) {
				this.stamina = dataStream.readInt();
			}
			if ((flags & UPD_MAXSTAMINA) != 0) {
				this.maxStamina = dataStream.readInt();
			}
			if ((flags & UPD_FREE_STP) != 0) {
				this.statFreePoints = dataStream.readInt();
			}
			if ((flags & UPD_SPIRITUAL_POWER) != 0) {
				this.statSpiritualPower = dataStream.readInt();
			}
			if ((flags & UPD_WEAPON_MASTERY) != 0) {
				this.statWeaponMastery = dataStream.readInt();
			}
			if ((flags & UPD_VITALITY) != 0) {
				this.statVitality = dataStream.readInt();
			}
			if ((flags & UPD_INTELLECT) != 0) {
				this.statIntellect = dataStream.readInt();
			}
			if ((flags & UPD_MAGIC_POTENTIAL) != 0) {
				this.statMagicPotential = dataStream.readInt();
			}
			if ((flags & UPD_WEIGHT) != 0) {
				int weightPrevious = this.weight;
				this.weight = dataStream.readInt();
				// The timestamp is set only when the weight really changes and a positive max
				// weight is already known. Weight is read before max weight, so within a single
				// command this check uses the previous max.
				if (weightPrevious != weight && this.maxWeight > 0) {
					this.lastWeightChangeMillisTime = TimeUtils.millis();
				}
			}
			if ((flags & UPD_MAXWEIGHT) != 0) {
				int maxWeightPrevious = this.maxWeight;
				this.maxWeight = dataStream.readInt();
				// A first max weight (previous 0) does not start the display window; only changes
				// from an earlier positive max do.
				if (maxWeightPrevious != this.maxWeight && maxWeightPrevious > 0) {
					this.lastWeightChangeMillisTime = TimeUtils.millis();
				}
			}
			if ((flags & UPD_NAME) != 0) {
				this.name = dataStream.readString(30);
			}

			// Reached only when every flagged field was read without an IOException.
			this.validState = true;
		}
	}

	@Override
	public void clear() {
		synchronized (modifyDataMutex) {
			super.clear();
			validState = false;
			name = null;
			level = 0;
			skillProgressById.clear();
			// The array is zeroed in place, so its length stays MAX_ATTACK_TYPE_VALUE.
			for (int i = 0; i < resistanceValue.length; i++) {
				resistanceValue[i] = 0;
			}
			this.weight = 0;
			this.maxWeight = 0;
			this.lastWeightChangeMillisTime = 0L;

			this.hp = 0;
			this.valor = 0;
			this.mana = 0;
			this.balance = 0;
			this.stamina = 0;

			this.maxHp = 0;
			this.maxValor = 0;
			this.maxMana = 0;
			this.maxBalance = 0;
			this.maxStamina = 0;

			this.statFreePoints = 0;
			this.statSpiritualPower = 0;
			this.statWeaponMastery = 0;
			this.statVitality = 0;
			this.statIntellect = 0;
			this.statMagicPotential = 0;
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getHp() {
		return this.hp;
	}

	@Override
	public int getMaxHp() {
		return this.maxHp;
	}

	@Override
	public int getMana() {
		return this.mana;
	}

	@Override
	public int getMaxMana() {
		return this.maxMana;
	}

	@Override
	public int getValor() {
		return this.valor;
	}

	@Override
	public int getMaxValor() {
		return this.maxValor;
	}

	@Override
	public int getBalance() {
		return this.balance;
	}

	@Override
	public int getMaxBalance() {
		return this.maxBalance;
	}

	@Override
	public int getStamina() {
		return this.stamina;
	}

	@Override
	public int getMaxStamina() {
		return this.maxStamina;
	}

	@Override
	public boolean isValidState() {
		return this.validState;
	}

	@Override
	public int getLevelUpProgress() {
		return this.levelUpProgress;
	}

	@Override
	public int getLevel() {
		return this.level;
	}

	@Override
	public Integer getSkillProgressInPercent(int t) {
		// Returns null for a skill with no stored progress, including one whose progress was set
		// to 0.
		return this.skillProgressById.get(t);
	}

	@Override
	public int getStatFreePoints() {
		return statFreePoints;
	}

	@Override
	public int getStatSpiritualPower() {
		return statSpiritualPower;
	}

	@Override
	public int getStatWeaponMastery() {
		return statWeaponMastery;
	}

	@Override
	public int getStatVitality() {
		return statVitality;
	}

	@Override
	public int getStatIntellect() {
		return statIntellect;
	}

	@Override
	public int getStatMagicPotential() {
		return statMagicPotential;
	}

	@Override
	public int getResistance(int resistanceType) {
		// There is no range check, so a type outside 0..19 throws ArrayIndexOutOfBoundsException.
		return this.resistanceValue[resistanceType];
	}

	@Override
	public int getNrofNonzeroResistances() {
		int n = 0;
		// The result ranges from 0 to the array length (20).
		for (int i = 0; i < resistanceValue.length; i++) {
			if (resistanceValue[i] != 0) {
				n += 1;
			}
		}
		return n;
	}

	@Override
	public int getWeight() {
		return weight;
	}

	@Override
	public int getMaxWeight() {
		return maxWeight;
	}

	@Override
	public boolean isWeightChangeDisplayed() {
		// An overloaded player always shows, including weight 0 with max 0, as after clear.
		if (weight >= maxWeight) {
			return true;
		}
		if (maxWeight <= 0) {
			return false;
		}
		// Otherwise it shows for up to WEIGHT_CHANGE_DISPLAY_DURATION_MS after the last change: a
		// change at time T is still shown at T+4000 but no longer at T+10001.
		return this.lastWeightChangeMillisTime > 0
					&& TimeUtils.timeSinceMillis(lastWeightChangeMillisTime) <= WEIGHT_CHANGE_DISPLAY_DURATION_MS;
	}

	/**
	 * Called only at the start of each stats command. It resets a timestamp older than the display
	 * window to 0, the marker for stable weight.
	 */
	private void cleanupLastWeightChangeTimeData() {
		if (lastWeightChangeMillisTime > 0 && TimeUtils.timeSinceMillis(lastWeightChangeMillisTime) > WEIGHT_CHANGE_DISPLAY_DURATION_MS) {
			lastWeightChangeMillisTime = 0;
		}
	}
}
