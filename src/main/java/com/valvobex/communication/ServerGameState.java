/*
 * Read-only view of client state that the rest of the program reads: the connection status,
 * account settings, image managers and eight per-area states. The service returns one shared
 * instance and refreshes its contents through setState each time it is fetched.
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
 * A 'snapshot' of the game state.
 *
 */
public interface ServerGameState {

    /**
     * The service passes each newly started communication runnable to the implementation as its
     * running indicator.
     */
    boolean isCommunicationThreadRunning();

    UserAccountSettings getUserAccountSettings();

    FacesManager getFacesManager();

    SystemImageManager getSystemImageManager();

    MapState getMapState();

    PlayerAttributesState getPlayerAttributesState();

    PlayerSkillState getPlayerSkillState();

    GameObjectState getGameObjectState();

    MessageState getMessageState();

    DialogState getDialogState();

    QueryState getQueryState();

    QuestLogState getQuestLogState();
}
