package com.valvobex.state;

import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.IOException;
import java.util.List;

/**
 * Anything that has to do with querying info from the user is done via this class.
 * During character creation, the user is asked stuff like "Enter your name" or similar. At login, the user has to select a character from a list.
 *
 */
public class QueryManagerImpl extends StateManager<QueryState> implements QueryState {
    private static final Logger LOG = LoggerFactory.getLogger(QueryManagerImpl.class);

    private QueryTypeId queryTypeId;
    private String queryText; //Depending on query type id: Text to display to the user
    private CommandFromServer authenticationChallengeCommand;

    private final QueryCharCreationInfo queryCharCreationInfo;

    private long runeObjectIdToApply; //The rune object id at the inventory from which the rune should be applied in case of CHOOSE_SKILL_FOR_RUNE

    private volatile boolean queryPending;

    private final Object modifyDataMutex = new Object();

    public QueryManagerImpl() {
        super(QueryState.class);
        this.queryPending = false;
        this.queryCharCreationInfo = new QueryCharCreationInfo();
    }

    @Override
    public void clear() {
        synchronized (modifyDataMutex) {
            this.queryPending = false;
            this.queryText = null;
            this.queryTypeId = null;
            this.queryCharCreationInfo.clear();
        }
    }

    @Override
    public QueryState getState() {
        return this;
    }

    @Override
    protected void _updateState(QueryState newState) {
        //No need to do something here - we always use the actual state instance, not swapping them as for other states
    }

    @Override
    public boolean receivedUpdateCommand(CommandFromServer command) {
        if (CommandFromServerId.QUERY != command.getId()) {
            return false;
        }

        if (command.getDataLength() < 1) {
            LOG.error("Empty or too short query command - ignored.");
        } else {
            try {
                synchronized (modifyDataMutex) { //Must be synchronized to ensure consistency if partial updates come in from different threads
                    updateStateByExecutingQueryCommand(command);
                }
            } catch (IOException e) {
                LOG.error("IOException while parsing query command: {}", e.getMessage(), e);
            }
        }

        return true;
    }

    /**
     * IMPORTANT: Must only be called while modifyDataMutex is synchronized!
     */
    private void updateStateByExecutingQueryCommand(CommandFromServer command) throws IOException {
        queryPending = false;
        try (CommandDataInputStream dataStream = command.getCommandDataInputStream()) {
            int typeId = dataStream.readByte();
            queryTypeId = QueryTypeId.getInstanceById(typeId);
            if (queryTypeId == QueryTypeId.LOGIN) {
                queryText = "Enter Character Name:";
            } else if (queryTypeId == QueryTypeId.CREATE_CHAR) {
                queryText = "Select your Character:";
                queryCharCreationInfo.updateFromQueryCommand(dataStream);
            } else {
                queryText = dataStream.readStringWithoutTerminator(command.getDataLength() - 1);
            }
            queryPending = true;
        }
    }

    @Override
    public void startQueryChooseSkillForRune(long objectId, String queryText) {
        if (0 == objectId) {
            return; //0 is not a valid object id, so we just ignore this.
        }

        synchronized (modifyDataMutex) {
            if (!queryPending) { //Don't overwrite a query that is still pending
                queryTypeId = QueryTypeId.CHOOSE_SKILL_FOR_RUNE;
                this.queryText = queryText;
                runeObjectIdToApply = objectId;
                queryPending = true;
            }
        }
    }

    @Override
    public void startQueryChoosePlayerToLogin(List<UserAccountPlayerProfile> playerProfileList) {
        String queryText;
        if ((playerProfileList != null) && (playerProfileList.size() > 0)) {
            queryText = "Continue your adventure as:";
        } else {
            queryText = "Please create a new character:";
        }

        synchronized (modifyDataMutex) {
            if (!queryPending) { //Don't overwrite a query that is still pending
                queryTypeId = QueryTypeId.CHOOSE_PLAYER_TO_LOGIN;
                this.queryText = queryText;
                queryPending = true;
            }
        }
    }

    @Override
    public void startQueryLoginExistingAccount() {
        String queryText = "Account Id:";
        synchronized (modifyDataMutex) {
            if (!queryPending) { //Don't overwrite a query that is still pending
                queryTypeId = QueryTypeId.LOGIN_EXISTING_ACCOUNT;
                this.queryText = "Account Id:";
                queryPending = true;
            }
        }
    }

    @Override
    public void notifyReplySent() {
        clear();
    }

    @Override
    public boolean isQueryPending() {
        return queryPending;
    }

    @Override
    public String getQueryText() {
        return queryText;
    }

    @Override
    public QueryTypeId getQueryTypeId() {
        return queryTypeId;
    }

    @Override
    public CommandFromServer getAuthenticationChallengeCommand() {
        return authenticationChallengeCommand;
    }

    @Override
    public QueryCharCreationInfo getQueryCharCreationInfo() {
        return queryCharCreationInfo;
    }

    @Override
    public long getRuneObjectIdToApply() {
        return runeObjectIdToApply;
    }
}
