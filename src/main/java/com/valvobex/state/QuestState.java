package com.valvobex.state;

/**
 * Information about an active quest, kept by the quest log manager.
 * Gets updated when quest commands get sent to the client.
 * Holds quest specific data like name/face and the current task's face, description and count.
 *
 */
public class QuestState {
    private final int questId;
    private int face;
    private String name;
    private int taskFace;
    private String taskDescription;
    private int taskCount;

    public QuestState(int questId) {
        this.questId = questId;
    }

    public int getFace() {
        return face;
    }

    public void setFace(int face) {
        this.face = face;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTaskFace() {
        return taskFace;
    }

    public void setTaskFace(int taskFace) {
        this.taskFace = taskFace;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public void setTaskDescription(String taskDescription) {
        this.taskDescription = taskDescription;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getQuestId() {
        return questId;
    }


}
