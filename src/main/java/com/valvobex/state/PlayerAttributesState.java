/*
 * Read-only view of the player's stats: current and maximum pools, level, stat points,
 * resistances, skill progress and carried weight. It also tells whether a recent weight change
 * should be shown.
 */
package com.valvobex.state;

public interface PlayerAttributesState {

	/**
	 * Number of resistance slots; resistance types run from 0 to 19.
	 */
	public static final int MAX_ATTACK_TYPE_VALUE = 20;
	/**
	 * How long a weight change stays displayed, in milliseconds (10 seconds).
	 */
	public static final int WEIGHT_CHANGE_DISPLAY_DURATION_MS = 10000;

	public String getName();

	public int getHp();

	public int getMaxHp();

	public int getMana();

	public int getMaxMana();

	public int getValor();

	public int getMaxValor();

	public int getBalance();

	public int getMaxBalance();

	public int getStamina();

	public int getMaxStamina();

	public int getLevelUpProgress();

	public int getLevel();

	public Integer getSkillProgressInPercent(int t);

	public int getStatFreePoints();

	public int getStatSpiritualPower();

	public int getStatWeaponMastery();

	public int getStatVitality();

	public int getStatIntellect();

	public int getStatMagicPotential();

	public int getResistance(int resistanceType);

	public int getNrofNonzeroResistances();

	public int getWeight();

	public int getMaxWeight();

	public boolean isWeightChangeDisplayed();

	public boolean isValidState();

}
