/*
 * Tracks the clickable regions of an item's action menu and turns clicks on them into actions.
 * Ordinary entries are taken from the base class's pool each time they are registered. Four fixed
 * slider entries step the get and drop amounts kept on this outer object. getMenuEntryAtCoordinate
 * resolves a click to an entry, and sendActionCommand on that entry changes a count, closes the
 * menu, starts the rune skill query, or queues a server command carrying the object id and an
 * optional count. The slider range depends on setSelectedObjectNrof being called first, and
 * resetMenuState returns both counts to "all".
 */
package com.valvobex.view.events.state;

import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.ServerGameState;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.QueryState;
import com.valvobex.utils.Rect;
import com.valvobex.view.ItemAction;
import com.valvobex.view.screencomponents.InventoryAndGroundComponent;

public class ItemActionMenuState extends AbstractClickableAreaState<ItemActionMenuState.ItemActionMenuEntry> {
	public static final Logger LOG = LoggerFactory
		.getLogger (ItemActionMenuState.class);

	/**
	 * The get and drop counts hold -1 when no explicit amount is chosen; sendActionCommand writes
	 * a count only when it is above zero, so -1 leaves the count out of the command.
	 */
	private static final int COUNT_ALL = -1;
	
	private final InventoryAndGroundComponent inventoryAndGroundComponent;
	
	private int countGet = COUNT_ALL;
	private int countDrop = COUNT_ALL;
	/**
	 * Upper bound for the get and drop sliders; it is zero after resetMenuState, and with zero or
	 * one object the decrease slider cannot leave "all".
	 */
	private int selectedObjectNrof;
	
	/**
	 * These four slider entries live outside the base class's pool and are created once and
	 * reused; only their owner, actionId and bounds are ever set, so their objectId stays 0.
	 */
	private final ItemActionMenuState.ItemActionMenuEntry entryCountGetIncrease;
	private final ItemActionMenuState.ItemActionMenuEntry entryCountGetDecrease;
	private final ItemActionMenuState.ItemActionMenuEntry entryCountDropIncrease;
	private final ItemActionMenuState.ItemActionMenuEntry entryCountDropDecrease;
	
	public ItemActionMenuState(final InventoryAndGroundComponent inventoryAndGroundComponent) {
		// The entry class and 10 go to the base class, which supplies addNewEntry, getEntry and
		// getNrofEntries used below.
		super(ItemActionMenuState.ItemActionMenuEntry.class, 10);
		this.inventoryAndGroundComponent = inventoryAndGroundComponent;
		entryCountGetIncrease = new ItemActionMenuState.ItemActionMenuEntry();
		entryCountGetDecrease = new ItemActionMenuState.ItemActionMenuEntry();
		entryCountDropIncrease = new ItemActionMenuState.ItemActionMenuEntry();
		entryCountDropDecrease = new ItemActionMenuState.ItemActionMenuEntry();
	}

	public void setSelectedObjectNrof(int nrof) {
		selectedObjectNrof = nrof;
	}
	
	public void registerActionMenuTitle(final long objectId, final Rect menuEntryBounds) {
		registerActionMenu(objectId, ItemAction.EXAMINE.getId(), menuEntryBounds);
	}
	
	public void registerActionMenuClose(final Rect menuEntryBounds) {
		// Both ids are zero, which sendActionCommand treats as closing the menu.
		registerActionMenu(0L, 0, menuEntryBounds);
	}
	
	public void registerActionMenu(
			final long objectId,
			final int actionId, 
			final Rect menuEntryBounds) {
		// When addNewEntry yields null the registration is dropped and an error is logged with the
		// count the menu would have reached.
		ItemActionMenuState.ItemActionMenuEntry entry = addNewEntry();
		if (entry != null) {
			entry.itemActionMenuState = this;
			entry.objectId = objectId;
			entry.actionId = actionId;
			entry.menuEntryBounds.set(menuEntryBounds);
			entry.inventoryAndGroundComponent = inventoryAndGroundComponent;
		} else {
			LOG.error ("Too many menu entries: {}", getNrofEntries() + 1);
		}
	}

	/**
	 * Any other combination of action id and direction is ignored, so only GET and DROP have
	 * sliders.
	 */
	public void registerActionMenuSlider(final int actionId, final boolean increase, final Rect menuEntryBounds) {
		if (actionId == ItemAction.GET.getId() && increase) {
			entryCountGetIncrease.itemActionMenuState = this;
			entryCountGetIncrease.actionId = actionId;
			entryCountGetIncrease.menuEntryBounds.set(menuEntryBounds);
		} else if (actionId == ItemAction.GET.getId() && !increase) {
			entryCountGetDecrease.itemActionMenuState = this;
			entryCountGetDecrease.actionId = actionId;
			entryCountGetDecrease.menuEntryBounds.set(menuEntryBounds);
		} else if (actionId == ItemAction.DROP.getId() && increase) {
			entryCountDropIncrease.itemActionMenuState = this;
			entryCountDropIncrease.actionId = actionId;
			entryCountDropIncrease.menuEntryBounds.set(menuEntryBounds);
		} else if (actionId == ItemAction.DROP.getId() && !increase) {
			entryCountDropDecrease.itemActionMenuState = this;
			entryCountDropDecrease.actionId = actionId;
			entryCountDropDecrease.menuEntryBounds.set(menuEntryBounds);
		}
	}
	
	/**
	 * Sliders are tested before pooled entries, so a slider wins where bounds overlap; pooled
	 * entries are searched in registration order and null means nothing was hit.
	 */
	public ItemActionMenuState.ItemActionMenuEntry getMenuEntryAtCoordinate(final int x, final int y) {
		if (entryCountGetIncrease.menuEntryBounds.isPointInside(x, y)) {
			return entryCountGetIncrease;
		} else if (entryCountGetDecrease.menuEntryBounds.isPointInside(x, y)) {
			return entryCountGetDecrease;
		} else if (entryCountDropIncrease.menuEntryBounds.isPointInside(x, y)) {
			return entryCountDropIncrease;
		} else if (entryCountDropDecrease.menuEntryBounds.isPointInside(x, y)) {
			return entryCountDropDecrease;
		} else {
			for (int i=0; i<getNrofEntries(); i++) {
				if (getEntry(i).menuEntryBounds.isPointInside(x, y)) {
					return getEntry(i);
				}
			}
			return null;
		}
	}
	
	public int getCountGet() {
		return countGet;
	}

	public int getCountDrop() {
		return countDrop;
	}
	
	@Override
	public void clear() {
		super.clear();
		// The slider entries are final and compared by identity elsewhere, so their bounds are
		// zeroed here rather than replacing the objects.
		entryCountGetIncrease.menuEntryBounds.set(0, 0, 0, 0);
		entryCountGetDecrease.menuEntryBounds.set(0, 0, 0, 0);
		entryCountDropIncrease.menuEntryBounds.set(0, 0, 0, 0);
		entryCountDropDecrease.menuEntryBounds.set(0, 0, 0, 0);
	}
	
	/**
	 * Unlike clear, this keeps all bounds and only restores the counts and the object amount.
	 */
	public void resetMenuState() {
		selectedObjectNrof = 0;
		countGet = COUNT_ALL;
		countDrop = COUNT_ALL;
	}
	
	public static class ItemActionMenuEntry {
		private ItemActionMenuState itemActionMenuState;
		private long objectId;
		private int actionId;
		private final Rect menuEntryBounds = new Rect();
		private InventoryAndGroundComponent inventoryAndGroundComponent;
		
		/**
		 * @return True if an examine command was sent
		 */
		public boolean sendActionCommand(DarkfireCommunicationService communicationService) {
			boolean justSentExamine = false;
			// Decrease with 5 objects: from all (-1) it goes to 4, then 3, 2, 1, and from 1 back
			// to all.
			if (this == itemActionMenuState.entryCountGetDecrease) {
				if (itemActionMenuState.countGet == COUNT_ALL && itemActionMenuState.selectedObjectNrof > 1) {
					itemActionMenuState.countGet = itemActionMenuState.selectedObjectNrof - 1;
				} else if (itemActionMenuState.countGet <= 1) {
					itemActionMenuState.countGet = COUNT_ALL;
				} else if (itemActionMenuState.countGet != COUNT_ALL && itemActionMenuState.countGet > 1) {
					itemActionMenuState.countGet--;
				}
			} else if (this == itemActionMenuState.entryCountGetIncrease) {
				// Increase with 5 objects: from all it goes to 1, then 2, 3, 4, and reaching 5
				// turns it back to all; with one object it stops at 1.
				if (itemActionMenuState.countGet == COUNT_ALL) {
					itemActionMenuState.countGet = 1;
				} else if (itemActionMenuState.countGet != COUNT_ALL && itemActionMenuState.countGet < itemActionMenuState.selectedObjectNrof) {
					itemActionMenuState.countGet++;
					if (itemActionMenuState.countGet >= itemActionMenuState.selectedObjectNrof) {
						// Do not increase beyond available nr of objects
						itemActionMenuState.countGet = COUNT_ALL;
					}
				}
			} else if (this == itemActionMenuState.entryCountDropDecrease) {
				if (itemActionMenuState.countDrop == COUNT_ALL && itemActionMenuState.selectedObjectNrof > 1) {
					itemActionMenuState.countDrop = itemActionMenuState.selectedObjectNrof - 1;
				} else if (itemActionMenuState.countDrop <= 1) {
					itemActionMenuState.countDrop = COUNT_ALL;
				} else if (itemActionMenuState.countDrop != COUNT_ALL && itemActionMenuState.countDrop > 1) {
					itemActionMenuState.countDrop--;
				}
			} else if (this == itemActionMenuState.entryCountDropIncrease) {
				if (itemActionMenuState.countDrop == COUNT_ALL) {
					itemActionMenuState.countDrop = 1;
				} else if (itemActionMenuState.countDrop != COUNT_ALL && itemActionMenuState.countDrop < itemActionMenuState.selectedObjectNrof) {
					itemActionMenuState.countDrop++;
					if (itemActionMenuState.countDrop >= itemActionMenuState.selectedObjectNrof) {
						// Do not increase beyond available nr of objects
						itemActionMenuState.countDrop = COUNT_ALL;
					}
				}
			} else if (actionId == 0 || objectId == 0L) {
				// Close
				inventoryAndGroundComponent.closeMenu();
			} else {
				// An unknown id, or an action with no server command id, is only logged and
				// nothing is sent.
				ItemAction itemAction = ItemAction.getActionById(actionId);
				if (itemAction == null || itemAction.getCommandToServerId() == null) {
					LOG.error("Item action id {} is either undefined or not mapped to a server command.", actionId);
				} else {
					// The rune action sends nothing itself; it opens a skill choice query for this
					// object instead.
					if (itemAction == ItemAction.USE_RUNE) {
						startQueryChooseSkillForRune(communicationService);
					} else {
						CommandToServerBuilder builder = null;
						try {
							builder = new CommandToServerBuilder(itemAction.getCommandToServerId(), 8);
							// Only the low 32 bits of the object id are written by this cast.
							builder.writeInt((int) objectId);
							// A count is appended only for GET or DROP and only when positive, so
							// the "all" value of -1 sends the object id alone.
							if (itemAction == ItemAction.GET && itemActionMenuState != null && itemActionMenuState.countGet > 0) {
								builder.writeInt(itemActionMenuState.countGet);
							} else if (itemAction == ItemAction.DROP && itemActionMenuState != null && itemActionMenuState.countDrop > 0) {
								builder.writeInt(itemActionMenuState.countDrop);
							}
							communicationService.enqueueCommandToSend(builder.build());
							// The examined object is recorded after queueing, and the true result
							// tells the caller an examine went out.
							if (itemAction == ItemAction.EXAMINE) {
								inventoryAndGroundComponent.setExamineObject(objectId);
								justSentExamine = true;
							}
						} finally {
							// The builder is closed even if build or enqueueing throws.
							if (builder != null) {
								builder.close();
							}
						}
					}
				}
			}
			return justSentExamine;
		}
		
		private void startQueryChooseSkillForRune(DarkfireCommunicationService communicationService) {
			ServerGameState serverGameState = communicationService.getServerGameState();
			// With no game state or no query state the click silently does nothing.
			if (serverGameState != null) {
				QueryState queryState = serverGameState.getQueryState();
				if (queryState != null) {
					String queryMessage = "Choose skill for enchanting:";
					queryState.startQueryChooseSkillForRune(objectId, queryMessage);
				}
			}
		}
		
		public boolean isCounterIncreaseOrDecrease() {
			// Identity with the four slider entries lets callers treat count changes apart from
			// real actions.
			return this == itemActionMenuState.entryCountGetIncrease
					|| this == itemActionMenuState.entryCountGetDecrease
					|| this == itemActionMenuState.entryCountDropIncrease
					|| this == itemActionMenuState.entryCountDropDecrease;
		}
	}
}
