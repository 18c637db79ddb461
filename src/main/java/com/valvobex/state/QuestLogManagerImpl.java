/*
 * Keeps the client's quest log in step with QUEST server commands. Each command carries one or
 * more quest records, and each record creates, changes or removes an entry in a map keyed by quest
 * id. Once all records of a command are applied, StateManager's updateState fills the next pooled
 * QuestLogState with the map's values. Clearing and parsing share the map's lock.
 */
package com.valvobex.state;

import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class QuestLogManagerImpl extends StateManager<QuestLogState> {
    private static final Logger LOG = LoggerFactory.getLogger(QuestLogManagerImpl.class);

    /**
     * When this flag is set, the record ends after the id and flags: the quest is dropped and no
     * other flag is read.
     */
    private static final int FLAG_DELETE = 0x01;
    private static final int FLAG_FACE_AND_NAME = 0x02; //has an added face and name
    private static final int FLAG_TASK_DESCRIPTION = 0x04; //has a different description
    private static final int FLAG_TASK_COUNT = 0x08; //has a different count state
    private static final int FLAG_TASKFACE_IS_ANIMATED = 0x10;

    /**
     * Insertion-ordered, so the log lists quests in the order they first arrived; updating a quest
     * keeps its place.
     */
    private final Map<Integer, QuestState> questStateMap = new LinkedHashMap<>();

    public QuestLogManagerImpl() {
        super(QuestLogState.class);
    }

    @Override
    public void clear() {
        // Resets the state pool and the map under the same lock the parser holds, so neither reset
        // can happen in the middle of a command.
        synchronized (questStateMap) {
            super.clear();
            questStateMap.clear();
        }
    }

    @Override
    public boolean receivedUpdateCommand(CommandFromServer command) {
        if (CommandFromServerId.QUEST != command.getId()) {
            return false;
        }

        // The command is still claimed by returning true, even when it is too short or fails to
        // parse.
        if (command.getDataLength() <= 2) {
            LOG.error("Empty or too short {} command - ignored.", command.getId().name());
        } else {
            try {
                updateStateByExecutingQuestCommand(command);
            } catch (IOException e) {
                LOG.error("IOException while parsing quest command: {}", e.getMessage(), e);
            }
        }

        return true;
    }

    private void updateStateByExecutingQuestCommand(CommandFromServer command) throws IOException {
        try (CommandDataInputStream dataStream = command.getCommandDataInputStream()) {
            synchronized (questStateMap) {
                // At least one record is parsed, and more follow while over two bytes remain. A
                // failing record aborts the rest, which leaves earlier records of the same command
                // in the map with no new snapshot.
                do {
                    parseSingleQuestObject(dataStream);
                } while (dataStream.available() > 2);

                //Update state
                updateState();
            }
        }
    }

    @Override
    protected void _updateState(QuestLogState newState) {
        newState.update(questStateMap.values());
    }

    /**
     * Read data for a single quest
     */
    private void parseSingleQuestObject(CommandDataInputStream dataStream) throws IOException {
        int questId = dataStream.readInt();
        int flags = dataStream.readUChar();
        if (questId <= 0) {
            throw new IOException("Invalid questId " + questId);
        }
        QuestState questState;
        if ((flags & FLAG_DELETE) != 0) {
            questStateMap.remove(questId);
        } else {
            questState = questStateMap.get(questId);
            if (questState == null) {
                questState = new QuestState(questId);
                questStateMap.put(questId, questState);
            }
            if ((flags & FLAG_FACE_AND_NAME) != 0) {
                int face = dataStream.readUShort();
                questState.setFace(face & ~0x20000); // clear flag bit 0x20000
                String name = dataStream.readString(500);
                questState.setName(name);
            }

            if ((flags & FLAG_TASK_DESCRIPTION) != 0) {
                // Animated task faces get bit 0x10000 on top of the 16-bit value: task face 1234
                // with flags 0x14 becomes 66770.
                int taskFace = dataStream.readUShort() & 0xffff;
                if ((flags & FLAG_TASKFACE_IS_ANIMATED) != 0) {
                    taskFace |= 0x10000;
                }
                questState.setTaskFace(taskFace);
                String taskDescription = dataStream.readString(500);
                questState.setTaskDescription(taskDescription);
            }

            if ((flags & FLAG_TASK_COUNT) != 0) {
                questState.setTaskCount(dataStream.readInt());
            }
        }
    }

}
