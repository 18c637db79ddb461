/*
 * Holds one player skill: fixed id, face and name, plus rank, price factor, rune data and an
 * enabled flag that can change. It also keeps a nanosecond start and end time for its roundtime,
 * which setTicksUntilActive sets and getTimeUntilActiveRemainingDegrees turns into a 0..360
 * progress angle against an AnimationTime clock.
 */
package com.valvobex.state;

import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.faces.AnimationTime;

public class PlayerSkill {

	private final String name;
	private final int skillId;
	private final int face;

	private int rank;
	private int categoryPriceFactor;
	private int runeType;
	private int runeLevel;
	private long nanoTimeWhenStarted;
	private long nanoTimeWhenActive;
	private boolean enabled;

	PlayerSkill(int skillId, int face, String name, int categoryPriceFactor, int runeType, int runeLevel, long nanoTimeWhenActive) {
		this.skillId = skillId;
		this.face = face;
		this.name = name;
		this.categoryPriceFactor = categoryPriceFactor;
		this.runeType = runeType;
		this.runeLevel = runeLevel;
		this.nanoTimeWhenActive = nanoTimeWhenActive;
		this.enabled = true;
	}

	public int getSkillId() {
		return skillId;
	}

	public int getFace() {
		return face;
	}

	public String getName() {
		return name;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getCategoryPriceFactor() {
		return categoryPriceFactor;
	}

	public void setCategoryPriceFactor(int categoryPriceFactor) {
		this.categoryPriceFactor = categoryPriceFactor;
	}

	public int getRuneType() {
		return runeType;
	}

	public int getRuneLevel() {
		return runeLevel;
	}

	public void setRuneTypeAndLevel(int runeType, int runeLevel) {
		this.runeType = runeType;
		this.runeLevel = runeLevel;
	}

	public void setTicksUntilActive(int ticksUntilActive) {
		if (ticksUntilActive > 0) {
			this.nanoTimeWhenStarted = TimeUtils.nanoTime();
			// One tick is a tenth of a second: 25 ticks gives an end time 2.5e9 ns after the
			// start. Math.max keeps the stored end time from going negative.
			this.nanoTimeWhenActive = Math.max(this.nanoTimeWhenStarted + (ticksUntilActive * 1000000000L / 10L), 0);
		} else {
			// Zero or negative ticks reset both times, so no roundtime is shown.
			this.nanoTimeWhenStarted = 0L;
			this.nanoTimeWhenActive = 0L;
		}
	}

	/**
	 * Returns how far the skill's roundtime has progressed, in degrees:
	 * 0 at the start of the roundtime, 180 halfway through and 360 when the
	 * roundtime is over. Returns 0 when no roundtime is set.
	 *
	 * @param animationTime The current animation time.
	 * @return A value between 0 and 360.
	 */
	public int getTimeUntilActiveRemainingDegrees(AnimationTime animationTime) {

		if (nanoTimeWhenActive - nanoTimeWhenStarted > 0) {
			long currentTime = animationTime.getNanoTime();
			// Example: start 0, end 2.5e9, current 1.25e9 gives 360 * 1.25e9 / 2.5e9 = 180. The
			// division is on longs before rounding, and a clock outside the window is clamped.
			int degrees = Math.round(360 * (currentTime - nanoTimeWhenStarted) / (this.nanoTimeWhenActive - nanoTimeWhenStarted));
			return Math.max(0, Math.min(360, degrees));
		} else {
			return 0;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
