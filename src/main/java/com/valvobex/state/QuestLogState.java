/*
 * The list is refilled on each update from the manager's map and holds the same QuestState objects
 * that the manager keeps changing, not copies.
 */
package com.valvobex.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Snapshot of all quests currently in the quest log.
 */
public class QuestLogState {

    private final List<QuestState> questStates = new ArrayList<QuestState>();

    void update(Collection<QuestState> questStateCollection) {
        questStates.clear();
        for (QuestState questState : questStateCollection) {
            questStates.add(questState);
        }
    }

    public List<QuestState> getQuestStates() {
        return questStates;
    }
}
