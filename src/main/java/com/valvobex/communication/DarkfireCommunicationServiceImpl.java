/*
 * Owns the client's view of the server: a faces manager, a system image manager, eight state
 * managers keyed by their state class name, and one ServerGameStateImpl.
 * startCommunicationThreadIfNotRunning runs a new DarkfireCommunicationRunnable on a new thread.
 * That runnable calls back processStateCommandFromServer for each received command and
 * onCommunicationDisconnect when its run ends. Outgoing commands reach the runnable's buffer
 * through enqueueCommandToSend, and getServerGameState hands out the same snapshot object each
 * time after refreshing it.
 */
package com.valvobex.communication;

import com.valvobex.faces.FacesManagerImpl;
import com.valvobex.faces.SystemImageManager;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.DialogManagerImpl;
import com.valvobex.state.DialogState;
import com.valvobex.state.GameObjectManagerImpl;
import com.valvobex.state.GameObjectState;
import com.valvobex.state.MapState;
import com.valvobex.state.MapStateManagerImpl;
import com.valvobex.state.MessageState;
import com.valvobex.state.MessageStateManagerImpl;
import com.valvobex.state.PlayerAttributesManagerImpl;
import com.valvobex.state.PlayerAttributesState;
import com.valvobex.state.PlayerSkillManagerImpl;
import com.valvobex.state.PlayerSkillState;
import com.valvobex.state.QueryManagerImpl;
import com.valvobex.state.QueryState;
import com.valvobex.state.QuestLogManagerImpl;
import com.valvobex.state.QuestLogState;
import com.valvobex.state.StateManager;
import com.valvobex.state.UserAccountSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DarkfireCommunicationServiceImpl implements DarkfireCommunicationService {

    private static final Logger LOG = LoggerFactory.getLogger(DarkfireCommunicationServiceImpl.class);

    /**
     * Null until the first start, then replaced by a new runnable on each start. The other methods
     * read it without taking the mutex.
     */
    private DarkfireCommunicationRunnable darkfireCommunicationRunnable;
    private final FacesManagerImpl facesManager;
    private final SystemImageManager systemImageManager;
    /**
     * The map is wrapped as unmodifiable after construction. The getters below cast by these keys,
     * so each key must map to a manager of that class's state type.
     */
    private final Map<String, StateManager<?>> stateManagerMap;
    private final ServerGameStateImpl serverGameState;
    /**
     * Serializes starts so that two callers cannot both create a runnable.
     */
    private final Object START_COMM_THREAD_MUTEX = new Object();

    public DarkfireCommunicationServiceImpl(UserAccountSettings userAccountSettings) {
        this.facesManager = new FacesManagerImpl(this);
        this.systemImageManager = new SystemImageManager();
        this.serverGameState = new ServerGameStateImpl(userAccountSettings);
        Map<String, StateManager<?>> stateManagerMapLocal = new HashMap<String, StateManager<?>>();
        stateManagerMapLocal.put(MapState.class.getName(), new MapStateManagerImpl());
        stateManagerMapLocal.put(PlayerAttributesState.class.getName(), new PlayerAttributesManagerImpl());
        stateManagerMapLocal.put(PlayerSkillState.class.getName(), new PlayerSkillManagerImpl());
        stateManagerMapLocal.put(GameObjectState.class.getName(), new GameObjectManagerImpl());
        stateManagerMapLocal.put(MessageState.class.getName(), new MessageStateManagerImpl());
        stateManagerMapLocal.put(DialogState.class.getName(), new DialogManagerImpl());
        stateManagerMapLocal.put(QueryState.class.getName(), new QueryManagerImpl());
        stateManagerMapLocal.put(QuestLogState.class.getName(), new QuestLogManagerImpl());
        this.stateManagerMap = Collections.unmodifiableMap(stateManagerMapLocal);
    }

    public void startCommunicationThreadIfNotRunning() {
        // This is a double check. The unlocked test skips the lock while a runnable is live, and
        // the test under the lock stops a thread that was waiting on the lock from starting a
        // second runnable.
        if (darkfireCommunicationRunnable == null || !darkfireCommunicationRunnable.isRunning()) {
            synchronized (START_COMM_THREAD_MUTEX) {
                if (darkfireCommunicationRunnable == null || !darkfireCommunicationRunnable.isRunning()) {
                    // Leftover state from an earlier connection is cleared before the new runnable
                    // starts.
                    onCommunicationDisconnect();
                    darkfireCommunicationRunnable = new DarkfireCommunicationRunnable(this);
                    // The snapshot is pointed at the new runnable, so its running indicator
                    // follows the current connection.
                    serverGameState.setCommunicationRunningIndicator(darkfireCommunicationRunnable);
                    Thread thread = new Thread(darkfireCommunicationRunnable);
                    thread.start();
                }
            }
            LOG.info("started communication thread");
        }
    }

    public boolean isCommunicationThreadRunning() {
        return darkfireCommunicationRunnable != null && darkfireCommunicationRunnable.isRunning();
    }

    @Override
    public void shutdownCommunicationAndClearState() {
        LOG.info("DarkfireCommunicationServiceImpl is shutdown");
        if (darkfireCommunicationRunnable != null) {
            darkfireCommunicationRunnable.shutdown();
        }
    }

    void onCommunicationDisconnect() {
        facesManager.clearStateOnDisconnect();
        // Called from startCommunicationThreadIfNotRunning before each new runnable and from the
        // runnable's cleanup when its run ends.
        for (StateManager stateManager : stateManagerMap.values()) {
            stateManager.clear();
        }
    }

    boolean processStateCommandFromServer(CommandFromServer command) {
        // The first manager that accepts the command ends the search. HashMap iteration order is
        // unspecified, so the order in which managers are asked is not fixed.
        for (StateManager stateManager : stateManagerMap.values()) {
            if (stateManager.receivedUpdateCommand(command)) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return "DarkfireCommunicationServiceImpl";
    }

    public FacesManagerImpl getFacesManager() {
        return facesManager;
    }

    public SystemImageManager getSystemImageManager() {
        return systemImageManager;
    }

    public ServerGameState getServerGameState() {
        // Each call re-gathers every manager's current state into the one shared snapshot before
        // returning it, so all callers hold the same object.
        serverGameState.setState(facesManager, systemImageManager,
                getMapState(),
                getPlayerAttributesState(),
                getPlayerSkillState(),
                getGameObjectState(),
                getMessageState(),
                getDialogState(),
                getQueryState(),
                getQuestLogState()
        );
        return serverGameState;
    }

    private MapState getMapState() {
        // This unchecked cast relies on the constructor keying MapStateManagerImpl under
        // MapState's name, and a missing key yields null. The helpers below follow the same
        // pattern.
        StateManager<MapState> stateManager = (StateManager<MapState>) stateManagerMap.get(MapState.class.getName());
        return (stateManager == null ? null : stateManager.getState());
    }

    private PlayerAttributesState getPlayerAttributesState() {
        StateManager<PlayerAttributesState> stateManager = (StateManager<PlayerAttributesState>)
                stateManagerMap.get(PlayerAttributesState.class.getName());
        return (stateManager == null ? null : stateManager.getState());
    }

    private PlayerSkillState getPlayerSkillState() {
        StateManager<PlayerSkillState> stateManager = (StateManager<PlayerSkillState>)
                stateManagerMap.get(PlayerSkillState.class.getName());
        return (stateManager == null ? null : stateManager.getState());
    }

    private GameObjectState getGameObjectState() {
        StateManager<GameObjectState> stateManager = (StateManager<GameObjectState>)
                stateManagerMap.get(GameObjectState.class.getName());
        return (stateManager == null ? null : stateManager.getState());
    }

    private MessageState getMessageState() {
        StateManager<MessageState> stateManager = (StateManager<MessageState>)
                stateManagerMap.get(MessageState.class.getName());
        return (stateManager == null ? null : stateManager.getState());
    }

    private DialogState getDialogState() {
        StateManager<DialogState> stateManager = (StateManager<DialogState>)
                stateManagerMap.get(DialogState.class.getName());
        return (stateManager == null ? null : stateManager.getState());
    }

    private QueryState getQueryState() {
        StateManager<QueryState> stateManager = (StateManager<QueryState>)
                stateManagerMap.get(QueryState.class.getName());
        return (stateManager == null ? null : stateManager.getState());
    }

    private QuestLogState getQuestLogState() {
        StateManager<QuestLogState> stateManager = (StateManager<QuestLogState>)
                stateManagerMap.get(QuestLogState.class.getName());
        return (stateManager == null ? null : stateManager.getState());
    }

    @Override
    public void enqueueCommandToSend(CommandToServer command) {
        // If no runnable was ever started, the command is dropped without any log entry.
        if (darkfireCommunicationRunnable != null) {
            darkfireCommunicationRunnable.enqueueCommandToSend(command);
            // After a REPLY is buffered, the query state is notified through notifyReplySent.
            if (CommandToServerId.REPLY == command.getId()) {
                QueryState queryState = getQueryState();
                if (queryState != null) {
                    queryState.notifyReplySent();
                }
            }
        }
    }

    @Override
    public void forceCloseQuery() {
        // Goes through getServerGameState, which also refreshes the snapshot, then notifies the
        // query state as if a reply were sent, without sending anything.
        ServerGameState serverGameState = getServerGameState();
        if (serverGameState != null) {
            QueryState queryState = serverGameState.getQueryState();
            if (queryState != null) {
                queryState.notifyReplySent();
            }
        }
    }

}
