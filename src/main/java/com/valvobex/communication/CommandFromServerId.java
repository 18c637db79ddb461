/*
 * Maps the numeric ids 1 through 15 of commands received from the server to constants;
 * getInstanceById scans all values and returns null for an unknown id, which callers must handle.
 */
package com.valvobex.communication;

/**
 * IDs of {@link CommandFromServer}s in the communication with the server
 */
public enum CommandFromServerId {
	MAP(1),
	MESSAGE(2),
	QUERY(3),
	ITEMS(4),
	STATS(5),
	SKILL(6),
	FACES_UPDATE(7),
	DEATH(8),
	DIALOG_START(9),
	DIALOG_CLOSE(10),
	SENDING_IMAGE(11),
	QUEST(12),
	EXAMINE(13),
	AUTH_CHALLENGE(14),
	PROFILE_SELECT(15);
	
  private int id;

	CommandFromServerId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	public static CommandFromServerId getInstanceById(int id) {
		for (CommandFromServerId instance : CommandFromServerId.values()) {
			if (instance.id == id) {
				return instance;
			}
		}
		return null;
	}
  
}
