/*
 * Holds the client-side view of the server game: the account settings fixed at construction and
 * the face and image managers plus nine per-area state objects (map, attributes, skills, objects,
 * messages, dialogs, queries, quest log). setState installs all of those references in one call,
 * and each getter simply returns whatever was last installed, so every getter except
 * getUserAccountSettings returns null until setState runs. The communication indicator is attached
 * separately and only read through isCommunicationThreadRunning.
 */
package com.valvobex.communication;

import com.valvobex.faces.FacesManager;
import com.valvobex.faces.SystemImageManager;
import com.valvobex.state.DialogState;
import com.valvobex.state.GameObjectState;
import com.valvobex.state.MapState;
import com.valvobex.state.MessageState;
import com.valvobex.state.PlayerAttributesState;
import com.valvobex.state.PlayerSkillState;
import com.valvobex.state.QueryState;
import com.valvobex.state.QuestLogState;
import com.valvobex.state.UserAccountSettings;

/**
 * Stores the whole server game state.
 */
public class ServerGameStateImpl implements ServerGameState {
    private FacesManager facesManager;
    private SystemImageManager systemImageManager;
    private UserAccountSettings userAccountSettings;
    private MapState mapState;
    private PlayerAttributesState playerAttributesState;
    private PlayerSkillState playerSkillState;
    private GameObjectState gameObjectState;
    private MessageState messageState;
    private DialogState dialogState;
    private QueryState queryState;
    private QuestLogState questLogState;
    /**
     * Volatile so a thread calling isCommunicationThreadRunning sees an indicator set from another
     * thread; it stays null until setCommunicationRunningIndicator is called.
     */
    private volatile CommunicationRunningIndicator communicationRunningIndicator;

    public ServerGameStateImpl(UserAccountSettings userAccountSettings) {
        this.userAccountSettings = userAccountSettings;
    }

    /**
     * Replaces all ten references at once rather than merging, so a null argument makes the
     * matching getter return null afterwards.
     */
    public void setState(FacesManager facesManager, SystemImageManager systemImageManager,
                         MapState mapState, PlayerAttributesState playerAttributesState,
                         PlayerSkillState playerSkillState,
                         GameObjectState gameObjectState,
                         MessageState messageState, DialogState dialogState,
                         QueryState queryState, QuestLogState questLogState) {
        this.facesManager = facesManager;
        this.systemImageManager = systemImageManager;
        this.mapState = mapState;
        this.playerAttributesState = playerAttributesState;
        this.playerSkillState = playerSkillState;
        this.gameObjectState = gameObjectState;
        this.messageState = messageState;
        this.dialogState = dialogState;
        this.queryState = queryState;
        this.questLogState = questLogState;
    }

    public void setCommunicationRunningIndicator(CommunicationRunningIndicator
                                                         communicationRunningIndicator) {
        this.communicationRunningIndicator = communicationRunningIndicator;
    }

    @Override
    public boolean isCommunicationThreadRunning() {
        // Read the volatile field once so the null check and the isRunning call use the same
        // reference even if the setter runs in between.
        CommunicationRunningIndicator communicationRunningIndicatorLocal
                = communicationRunningIndicator;
        // With no indicator attached the communication thread is reported as not running.
        return (communicationRunningIndicatorLocal != null) ?
                communicationRunningIndicatorLocal.isRunning() : false;
    }

    @Override
    public UserAccountSettings getUserAccountSettings() {
        // The only reference set by the constructor; setState never replaces it.
        return userAccountSettings;
    }

    @Override
    public FacesManager getFacesManager() {
        // Returns null until setState has supplied a manager.
        return facesManager;
    }

    @Override
    public SystemImageManager getSystemImageManager() {
        return systemImageManager;
    }

    @Override
    public MapState getMapState() {
        return mapState;
    }

    @Override
    public PlayerAttributesState getPlayerAttributesState() {
        return playerAttributesState;
    }

    @Override
    public PlayerSkillState getPlayerSkillState() {
        return playerSkillState;
    }

    @Override
    public GameObjectState getGameObjectState() {
        return gameObjectState;
    }

    @Override
    public MessageState getMessageState() {
        return messageState;
    }

    @Override
    public DialogState getDialogState() {
        return dialogState;
    }

    @Override
    public QueryState getQueryState() {
        return queryState;
    }

    @Override
    public QuestLogState getQuestLogState() {
        return questLogState;
    }
}
