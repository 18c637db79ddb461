/*
 * Keeps a table of game objects keyed by object id and rebuilds it from ITEMS and EXAMINE commands
 * sent by the server. receivedUpdateCommand sends ITEMS commands to a loop that reads records one
 * after another from the stream into the table. It sends EXAMINE commands to code that attaches
 * examine text to an object already in the table. After each ITEMS command the table's values are
 * handed to GameObjectState through _updateState. Every read or change of objTable in the parsing
 * paths happens while holding the objTable monitor, and clear() takes the same lock.
 */
package com.valvobex.state;

import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class GameObjectManagerImpl extends StateManager<GameObjectState> {
    private static final Logger LOG = LoggerFactory.getLogger(GameObjectManagerImpl.class);

	/**
	 * Insertion-ordered, so GameObjectState receives objects in the order they were added or last
	 * moved between ground and inventory.
	 */
	private final Map<Long,GameObject> objTable;
    /**
     * Scratch queue refilled for each parsed record; it is only touched by code holding the
     * objTable lock.
     */
    private Queue<Integer> actions;

	public GameObjectManagerImpl() {
        super(GameObjectState.class);
		objTable = new LinkedHashMap<Long,GameObject>();
        actions = new LinkedList<Integer>();
	}

	@Override
    public void clear() {
        // Locks objTable so a clear cannot interleave with an ITEMS parse that is half done.
        synchronized (objTable) {
            super.clear();
			objTable.clear();
			actions.clear();
		}
	}

    @Override
	public boolean receivedUpdateCommand(final CommandFromServer command) {
		// Returning false lets the caller offer any other command to a different handler.
		if ((CommandFromServerId.ITEMS != command.getId())
				&& (CommandFromServerId.EXAMINE != command.getId()))	{
			return false;
		}
		// A payload of two bytes or fewer is logged and dropped, yet the command still counts as
		// handled.
		if (command.getDataLength() <= 2) {
			LOG.error("Empty or too short {} command - ignored.", command.getId().name());
		} else {
			try {
				if (CommandFromServerId.ITEMS != command.getId()) {
                    updateStateByExecutingExamineCommand(command);
				} else {
					updateStateByExecutingItemsCommand(command);
				}
			} catch (IOException e) {
				LOG.error("IOException while parsing stats command: {}", e.getMessage(), e);
			}
		}
		return true;
	}

    private void updateStateByExecutingExamineCommand(final CommandFromServer command) throws IOException {
        try (final CommandDataInputStream dataStream = command.getCommandDataInputStream()) {
			// Objects unknown to the table are skipped without reading their two strings; the
			// stream is closed anyway.
			long entryPtr = dataStream.readUInt();
			GameObject gameObject = null;
			// Only the lookup is locked; setExamineInfo runs after the lock is released.
			synchronized (objTable) {
				gameObject = objTable.get(entryPtr);
			}
			if (gameObject != null) {
				String equipmentText = dataStream.readString(1000);
				String valueText = dataStream.readString(500);
				gameObject.setExamineInfo(equipmentText, valueText);
			}
		}
	}

    private void updateStateByExecutingItemsCommand(final CommandFromServer command) throws IOException{
        try (final CommandDataInputStream dataStream = command.getCommandDataInputStream()) {
			// The lock covers the whole batch and the state rebuild, so readers never see a partly
			// applied command.
			synchronized (objTable) {
                // A do-while always parses at least one record; the length check in
                // receivedUpdateCommand makes sure some data exists.
                do {
                    parseSingleGameObject(dataStream);
                } while (dataStream.available() > 0);
                updateState();
            }
		}
	}

    @Override
    protected void _updateState(final GameObjectState newState) {
        // Via the ITEMS path this runs while the objTable lock is already held by the caller.
        newState.update(objTable.values());
    }

    private void parseSingleGameObject(CommandDataInputStream dataStream) throws IOException {
        // parse a single object from the stream
        int flags = dataStream.readUShort();
        // Stale action ids from the previous record are dropped, including those left over when an
        // update skipped them.
        actions.clear();

        long oid = 0;
        // If fewer than 4 bytes remain, the id defaults to 0 and parsing carries on with that id.
        if (dataStream.available() >= 4) {
            oid = dataStream.readUInt();
        } else {
            LOG.error("Data too short.");
        }

        // no flags: the object is removed
        if (flags == 0) {
            // A zero flag word carries only the id, and no further fields are read for this
            // record.
            if (objTable.remove(oid) == null) {
                LOG.error("Cannot find item with oid {}.", oid);
            }
        } else {

            int face  = 0;
            // Optional fields are read in the fixed order face, name, nrofMods, nrof, weight,
            // state, actions, which is not the order of their bits; for example 0x400 is read
            // before 0x40.
            if ((flags & 0x8) != 0) {
                face = dataStream.readUShort();
                if ((flags & 0x10) != 0) {
                    face |= 0x10000; /* This is an animation item */
                }
            }

            String name = "?";
            if ((flags & 0x20) != 0) {
                name = dataStream.readString(200);
            }

            int nrofMods = 0;
            if ((flags & 0x400) != 0) {
                nrofMods = dataStream.readUChar();
            }

            int nrof = 0;
            if ((flags & 0x40) != 0) {
                nrof = dataStream.readInt();
            }

            int weight = 0;
            if ((flags & 0x80) != 0) {
                weight = dataStream.readInt();
            }

            int state = 0;
            if ((flags & 0x200) != 0) {
                state = dataStream.readUChar();
            }

            if ((flags & 0x100) != 0) {
                int nrofActions = dataStream.readUChar();
                // Stops early if the stream runs out, so a truncated action list gives fewer
                // actions rather than an exception.
                for (int i = 0; i < nrofActions && dataStream.available() > 0; i++) {
                    actions.offer(dataStream.readUChar());
                }
            }
            if ((flags & 0x1) != 0) {
                // Existing object - update fields that client knows about
                // Note we only update modified fields
                GameObject obj;
                boolean changedLocation = false;
                // Bit 0x1 marks an update to a known id; an unknown id is only logged, and its
                // already-read fields are discarded.
                if ((obj = objTable.get(oid)) != null) {
                    // For spell effects the location is never changed, and only face and name may
                    // be updated.
                    if (!obj.isSpellEffect()) {
                        if ((flags & 0x2) != 0) {
                            if (obj.isOnGround()) {
                                obj.setIsOnGround(false);
                                changedLocation = true;
                            }
                        } else {
                            if (!obj.isOnGround()) {
                                obj.setIsOnGround(true);
                                changedLocation = true;
                            }
                        }
                    }

                    if ((flags & 0x8) != 0) {
                        obj.setFace(face);
                    }
                    if ((flags & 0x20) != 0) {
                        obj.setName(name);
                    }
                    if ((flags & 0x400) != 0 && !obj.isSpellEffect()) {
                        obj.setNrofMods(nrofMods);
                    }
                    if ((flags & 0x40) != 0 && !obj.isSpellEffect()) {
                        obj.setNrof(nrof);
                    }
                    if ((flags & 0x80) != 0 && !obj.isSpellEffect()) {
                        obj.setWeight(weight);
                    }
                    if ((flags & 0x200) != 0 && !obj.isSpellEffect()) {
                        obj.setState(state);
                    }
                    if ((flags & 0x100) != 0 && !obj.isSpellEffect()) {
                        obj.clearActions();
                        while (actions.size() > 0) {
                            obj.addAction(actions.poll());
                        }
                    }
                    // if the location was changed, we have to reinsert the just updated
                    // object into the objTable, to update the LinkedHashMap internal sorting
                    if (changedLocation && objTable.remove(oid) != null) {
                        objTable.put(oid, obj);
                    }
                } else {
                    LOG.error("Object with oid {} is unknown! Update flags: {}.", oid, flags);
                }
            } else {
                // New object
                GameObject obj = new GameObject(oid);
                // New objects take every field, and any field whose bit was absent keeps its
                // default: 0, or "?" for the name.
                obj.setFace(face);
                obj.setName(name);
                obj.setNrofMods(nrofMods);
                obj.setNrof(nrof);
                obj.setWeight(weight);
                obj.setState(state);
                while (actions.size() > 0) {
                    obj.addAction(actions.poll());
                }
                // The spell-effect bit wins over 0x2, and a spell effect is never on the ground.
                if ((flags & 0x4) != 0) {
                    obj.setIsSpellEffect(true);
                    obj.setIsOnGround(false);
                }
                else if ((flags & 0x2) != 0) {
                    obj.setIsOnGround(false);
                } else {
                    obj.setIsOnGround(true);
                }
                objTable.put(oid, obj);
            }
        }
    }
}
