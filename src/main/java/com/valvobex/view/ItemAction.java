/*
 * Lists the actions a player can take on an item, each with a numeric id, a server command and a
 * display title. Ids 1 to 15 are item-specific actions and ids 100 to 106 cover getting, dropping
 * and examining. getActionById turns an id back into its action.
 */
package com.valvobex.view;

import com.valvobex.communication.CommandToServerId;

public enum ItemAction {
	EAT (1, CommandToServerId.EAT, "eat"),
	DRINK (2, CommandToServerId.DRINK, "drink"),
	ENTER (3, CommandToServerId.ENTER, "enter"),
	EQUIP (4, CommandToServerId.EQUIP, "equip"),
	UNEQUIP (5, CommandToServerId.UNEQUIP, "unequip"),
	/**
	 * WIELD through CLOSE have no server command and an empty title, so callers must allow for
	 * null here.
	 */
	WIELD (6, null, ""),
	UNWIELD (7, null, ""),
	LIGHT (8, null, ""),
	PUT_OUT (9, null, ""),
	OPEN (10, null, ""),
	CLOSE (11, null, ""),
	SLEEP (12, CommandToServerId.SLEEP, "sleep"),
	READ (13, CommandToServerId.READ, "read"),
	TURN (14, CommandToServerId.TURN, "turn"),
	USE_RUNE (15, CommandToServerId.USE_RUNE, "activate"),
	GET (100, CommandToServerId.GET, "get"),
	/**
	 * GET_ALL and GET_SOME send the same GET command as GET and differ only in id and title.
	 */
	GET_ALL (101, CommandToServerId.GET, "get all"),
	GET_SOME (102, CommandToServerId.GET, "get some"),
	DROP (103, CommandToServerId.DROP, "drop"),
	DROP_ALL (104, CommandToServerId.DROP, "drop all"),
	DROP_SOME (105, CommandToServerId.DROP, "drop some"),
	EXAMINE (106, CommandToServerId.EXAMINE, "examine");
	
	private int id;
	private CommandToServerId commandToServerId;
	private String actionTitle;
	
	ItemAction(int id, CommandToServerId commandToServerId, String actionTitle) {
		this.id = id;
		this.commandToServerId = commandToServerId;
		this.actionTitle = actionTitle;
	}
	
	public int getId() {
		return id;
	}
	
	public CommandToServerId getCommandToServerId() {
		return commandToServerId;
	}
	
	public String getActionTitle() {
		return actionTitle;
	}
	
	/**
	 * Linear scan over all values; an unknown id such as 50 returns null.
	 */
	public static ItemAction getActionById(int id) {
		for(ItemAction action : values()){
			if (action.id == id) return action;
		}
		return null;
	}
}
