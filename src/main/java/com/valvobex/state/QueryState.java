package com.valvobex.state;

import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.QueryTypeId;

import java.util.List;

/**
 * Anything that has to do with querying info from the user is done via this class.
 * During character creation, the user is asked stuff like "Enter your name" or similar. At login, the user has to select a character from a list.
 *
 */
public interface QueryState {

    public boolean isQueryPending();

    public String getQueryText();

    public QueryTypeId getQueryTypeId();

    public void notifyReplySent();

    public CommandFromServer getAuthenticationChallengeCommand();

    public QueryCharCreationInfo getQueryCharCreationInfo();

    public void startQueryChooseSkillForRune(long objectId, String queryText);

    public void startQueryChoosePlayerToLogin(List<UserAccountPlayerProfile> playerProfileList);

    public void startQueryLoginExistingAccount();

    public long getRuneObjectIdToApply();
}
