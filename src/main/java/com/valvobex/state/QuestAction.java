/*
 * Two quest transitions, either starting a quest or completing one.
 */
package com.valvobex.state;

public enum QuestAction {
    START,
    COMPLETE
}
