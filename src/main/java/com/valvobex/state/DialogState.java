/*
 * Snapshot of one dialog for readers. update copies the manager's scalar values and deep-copies
 * its keyword and reward tables into this object's own entries, counting the filled prefix of
 * each. Indexed getters are meant for indexes below those counts. notifyDialogClosed marks only
 * this snapshot inactive, without going through the manager.
 */
package com.valvobex.state;

public class DialogState {

    private long targetId;
    private byte targetDirection;
    private int targetFaceId;
    private String targetName;
    private String message;

    /**
     * Own entries, so the manager can overwrite its tables for the next command without changing
     * what readers see.
     */
    private final DialogStateKeywordOption[] dialogStateKeywordOptions;
    private int dialogStateKeywordOptionsSize;

    private QuestAction questAction;
    private int questId;
    private boolean questRewardChooseOne;
    private final DialogStateQuestReward[] dialogStateQuestRewards;
    private int dialogStateRewardsSize;

    public DialogState() {
        dialogStateKeywordOptions = new DialogStateKeywordOption[DialogManagerImpl.MAX_NROF_KEYWORD_OPTIONS];
        for (int i = 0; i < dialogStateKeywordOptions.length; i++) {
            dialogStateKeywordOptions[i] = new DialogStateKeywordOption();
        }
        dialogStateQuestRewards = new DialogStateQuestReward[DialogManagerImpl.MAX_NROF_QUEST_REWARDS];
        for (int i = 0; i < dialogStateQuestRewards.length; i++) {
            dialogStateQuestRewards[i] = new DialogStateQuestReward();
        }
    }

    public void update(long targetId, byte targetDirection, int targetFaceId, String targetName, String message,
                       DialogStateKeywordOption[] dialogStateKeywordOptions, QuestAction questAction, int questId,
                       boolean questRewardChooseOne, DialogStateQuestReward[] dialogStateQuestRewards) {
        this.targetId = targetId;
        this.targetDirection = targetDirection;
        this.targetFaceId = targetFaceId;
        this.targetName = targetName;
        this.message = message;

        // deep copy the structure as it will be reused for storage in the manager
        dialogStateKeywordOptionsSize = 0;
        // The terminator entry is copied too, and then the loop stops. Example: keywords in
        // entries 0 to 2 with entry 3 cleared gives size 3; all 6 filled gives size 6.
        for (int i = 0; i < this.dialogStateKeywordOptions.length; i++) {
            this.dialogStateKeywordOptions[i].set(dialogStateKeywordOptions[i]);
            if (this.dialogStateKeywordOptions[i].getKeyword() == null) {
                break; // no more values as the keyword is null
            }
            dialogStateKeywordOptionsSize++;
        }

        this.questAction = questAction;
        this.questId = questId;

        this.questRewardChooseOne = questRewardChooseOne;

        dialogStateRewardsSize = 0;
        // Same prefix rule as the keywords, but the end of the list is the first reward for which
        // isUndefined returns true.
        for (int i = 0; i < this.dialogStateQuestRewards.length; i++) {
            this.dialogStateQuestRewards[i].set(dialogStateQuestRewards[i]);
            if (this.dialogStateQuestRewards[i].isUndefined()) {
                break; // no more values
            }
            dialogStateRewardsSize++;
        }
    }

    /**
     * Only id, face and quest action are reset; name, message and options remain, isActive turns
     * false and the quest option no longer counts.
     */
    public void notifyDialogClosed() {
        targetId = 0;
        targetFaceId = 0;
        questAction = null;
    }

    /**
     * Both the manager's close path and this class's close notification set targetId to 0.
     */
    public boolean isActive() {
        return targetId != 0;
    }

    public long getTargetId() {
        return targetId;
    }

    public byte getTargetDirection() {
        return targetDirection;
    }

    public int getTargetFaceId() {
        return targetFaceId;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getMessage() {
        return message;
    }

    public int getDialogStateKeywordOptionsSize() {
        return dialogStateKeywordOptionsSize;
    }

    /**
     * Not checked against the size; entries past the size may hold a terminator or older data.
     */
    public DialogStateKeywordOption getDialogStateKeywordOption(int index) {
        return dialogStateKeywordOptions[index];
    }

    public QuestAction getQuestAction() {
        return questAction;
    }

    public int getQuestId() {
        return questId;
    }

    public boolean isQuestRewardChooseOne() {
        return questRewardChooseOne;
    }

    public int getDialogStateQuestRewardsSize() {
        return dialogStateRewardsSize;
    }

    public DialogStateQuestReward getDialogStateQuestReward(int index) {
        return dialogStateQuestRewards[index];
    }

    public int getNrofOptions() {
        // keywords count as single options as do the quest action (_one_ option in addition needed to complete or start quest)
        int nrofOptions = dialogStateKeywordOptionsSize;

        // Example: 3 keywords plus START with quest id 42 gives 4; a quest id of 0 adds nothing.
        if (questAction != null && questId != 0) {
            nrofOptions++;
        }
        return nrofOptions;
    }
}
