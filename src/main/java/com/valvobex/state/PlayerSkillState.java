/*
 * Holds the skill list shown to readers. update replaces the whole list each time, and getSkills
 * returns that same live list.
 */
package com.valvobex.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlayerSkillState {

	private List<PlayerSkill> skills = new ArrayList<>();

	public void update(Collection<PlayerSkill> skills) {
		this.skills.clear();
		this.skills.addAll(skills);
	}

	public List<PlayerSkill> getSkills() {
		return skills;
	}
}
