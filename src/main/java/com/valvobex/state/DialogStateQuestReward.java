package com.valvobex.state;

public class DialogStateQuestReward {

	private int face;
	private int amount;
	private String name;

	/**
	 * Copies all three fields; the name string is shared, not duplicated.
	 */
	public void set(DialogStateQuestReward other) {
		this.face = other.face;
		this.amount = other.amount;
		this.name = other.name;
	}

	public int getFace() {
		return face;
	}

	public void setFace(int face) {
		this.face = face;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A null name marks the end of the reward list in DialogState.
	 */
	public boolean isUndefined() {
		return name == null;
	}

	public void clear() {
		this.face = 0;
		this.amount = 0;
		this.name = null;
	}
}
