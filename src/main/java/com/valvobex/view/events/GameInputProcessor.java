package com.valvobex.view.events;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.PlayerSkill;
import com.valvobex.utils.Point;
import com.valvobex.view.GameScreenPainter;
import com.valvobex.view.MenuButtonAction;
import com.valvobex.view.events.state.ChatButtonState;
import com.valvobex.view.events.state.DialogOptionsState;
import com.valvobex.view.events.state.ItemActionMenuState;
import com.valvobex.view.events.state.StatsDialogButtonState;
import com.valvobex.view.query.QueryScreenPainter;

/**
 * Routes libGDX keyboard and touch events to the query screen, the chat input, the menus and map
 * movement. Direction codes: 1 to 8 move, 0 applies an exit lever, 9 means none. Every handled
 * event returns true, so it counts as consumed.
 */
public class GameInputProcessor implements InputProcessor, VisibleMapAreaChangeListener {

	public static final Logger LOG = LoggerFactory.getLogger(GameInputProcessor.class);
	
	/**
	 * Minimum time between two drag-driven direction changes. It is converted to nanoseconds in
	 * touchDragged: 160 * 1000000 = 160000000 ns.
	 */
	private static final int DELAY_DRAG_DIRECTION_CHANGE_MS = 160;
	
	private GameScreenPainter gameScreenPainter;
	
	private QueryScreenPainter queryScreenPainter;
	
	private DarkfireCommunicationService communicationService;
	
	private KeyboardConfiguration keyboardConfiguration;
	
	/**
	 * Touch and keys have separate tasks, so releasing one source never cancels the other source's
	 * pending long press.
	 */
	private final NotifyTouchDownLongPressTask notifyTouchDownLongPast;
	
	private final NotifyTouchDownLongPressTask notifyKeyDownLongPast;
	
	/**
	 * 0 while no auto movement runs. It is set by a long press or a drag and reset to 0 when the
	 * starting source is released.
	 */
	private byte autoMoveDirection;
	
	/**
	 * The source that started auto movement; only a release of this same source sends MOVE_STOP.
	 */
	private LongPressType autoMoveEventType;
	
	/**
	 * 0 while no auto-fire runs. A nonzero value is stopped with INVOKE_STOP when its source is
	 * released.
	 */
	private int longPressedSkillId;
	
	private LongPressType longPressedSkillEventType;
	
	/**
	 * The last skill sent with INVOKE_ONCE; the shooting gesture in touchDragged restarts it as
	 * auto-fire. Cleared on pause or resume.
	 */
	private int lastInvokedSkillId;
	
	/**
	 * Reused and overwritten on every touch down. Touch up and drag handling use this start point
	 * rather than their own coordinates.
	 */
	private Point lastTouchDownPoint;

	private boolean lastTouchDownPointInGroundWindow;
	
	private boolean lastTouchDownPointInInventoryWindow;
	
	private boolean lastTouchDownPointInQuestLogWindow;
	
	private boolean lastTouchDownPointOnPlayer;
	
	/**
	 * 0 until the first drag-driven change after a touch up, so that first change is never
	 * delayed.
	 */
	private long nanoTimeOfLastDirectionDragChange;

	/**
	 * Set from a menu entry in touchUp, passed on to the painter, and cleared at the end of
	 * touchUp.
	 */
	private boolean justSentExamine;
	
	private boolean justOpenedQuestLog;
	
	public GameInputProcessor(GameScreenPainter gameScreenPainter, QueryScreenPainter queryScreenPainter, DarkfireCommunicationService communicationService) {
		this.gameScreenPainter = gameScreenPainter;
		this.queryScreenPainter = queryScreenPainter;
		this.communicationService = communicationService;
		
		keyboardConfiguration = new KeyboardConfiguration();
		
		notifyTouchDownLongPast = new NotifyTouchDownLongPressTask(this, LongPressType.TOUCH_DIRECTION); 		
		notifyKeyDownLongPast = new NotifyTouchDownLongPressTask(this, LongPressType.KEY_DIRECTION); 		
		
		lastTouchDownPoint = new Point(0, 0);
	}

	@Override
	public boolean keyDown(int keycode) {
		// A pending query takes the key first, then the chat input; only otherwise does the key
		// steer the player.
		if (queryScreenPainter.isQueryPending()) {
			queryScreenPainter.notifyKeyDown(keycode, communicationService);
		} else if (gameScreenPainter.isChatTextInputPending()) {
			gameScreenPainter.notifyChatTextKeyDown(keycode);
		} else if (!queryScreenPainter.isQueryPending()) {
			
			byte direction = keyboardConfiguration.getDirectionFromKeyCode(keycode);

			// Keys never carry a skill. An unmapped key gives 9 and sends nothing.
			processDirectionOrSkillDown(null, direction, LongPressType.KEY_DIRECTION);
		}
		
		return true;
	}

	@Override
	public boolean keyTyped(char character) {
		// Typed characters only matter to text input; with no query or chat pending they are
		// dropped.
		if (queryScreenPainter.isQueryPending()) {
			queryScreenPainter.notifyKeyTyped(character, communicationService);
		} else if (gameScreenPainter.isChatTextInputPending()) {
			gameScreenPainter.notifyChatTextKeyTyped(character);
		}
		
		return true;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		
		// Cleared first so that a touch taken by the query screen leaves no stale window flags for
		// drag or touch up.
		lastTouchDownPointInGroundWindow = false;
		lastTouchDownPointInInventoryWindow = false;
		lastTouchDownPointInQuestLogWindow = false;
		lastTouchDownPointOnPlayer = false;
		
		lastTouchDownPoint.set(screenX, screenY);
		
		if (queryScreenPainter.isQueryPending()) {
			queryScreenPainter.notifyTouchDown(screenX, screenY);
		} else {
			
			/* regarding ground / inventory windows:
			 * priority of component handling is
			 * 		1. if chat input is pending, chat input component gets it
			 * 		2. if inventory action menu is pending, menu component gets it
			 * 		3. if quest dialog is pending, it gets it 
			 * 		4. calculate from coordinates whether touch is inside ground window
			 * 		   (obviously only if ground window is open) or whether touch is inside
			 * 		   inventory window
			 */
			lastTouchDownPointInGroundWindow = gameScreenPainter.isTouchInGroundWindow(screenX, screenY);
			lastTouchDownPointInInventoryWindow = gameScreenPainter.isTouchInInventoryWindow(screenX, screenY);
			lastTouchDownPointInQuestLogWindow = gameScreenPainter.isTouchInQuestLogWindow(screenX, screenY);
			
			/* process hits of item action menu entries -
				priority:
					1. chat text input is handled earlier, in later processing
					2. menu item list, as long as it is open
			 */
			ItemActionMenuState.ItemActionMenuEntry menuEntry = gameScreenPainter.getMenuEntryAtCoordinate(screenX, screenY);
			// The entry's action is sent on touch up. Clearing the window flags keeps this touch
			// from also acting on the window underneath.
			if (menuEntry != null) {
				/* processed below */
				lastTouchDownPointInGroundWindow = false;
				lastTouchDownPointInInventoryWindow = false;
				lastTouchDownPointInQuestLogWindow = false;
				lastTouchDownPointOnPlayer = false;

			} else {
				/* process hits of menu buttons has second priority -
					priority:
						1. chat text input is handled earlier, in later processing
						2. menu bar list, as long as it is open
				 */

				// main menu: active regardless whether it is open or not
				MenuButtonAction activateButton = gameScreenPainter.getSidebarComponent().notifyTouchDown(screenX, screenY);
				// The menu bar is only hit-tested while it is active, and only when no sidebar
				// button was hit.
				if (activateButton == null && gameScreenPainter.getMenuBarComponent().isActive()) {
					// menu bar: active only if it is open, if there is no hit in the main menu buttons
					activateButton = gameScreenPainter.getMenuBarComponent().notifyTouchDown(screenX, screenY);
				}
				
				/* process other hits (chat, skill buttons)
					priority:
						1. chat text input is handled earlier, in later processing
						2. chat button
						3. stats dialog buttons as long as they are open
				 */
				ChatButtonState.ChatButtonAction chatButtonAction = gameScreenPainter.getChatButtonActionAtCoordinate(screenX, screenY);
				StatsDialogButtonState.StatsButton statsButton = gameScreenPainter.getStatsDialogButtonAtCoordinate(screenX, screenY);
				DialogOptionsState.DialogOption dialogOption = gameScreenPainter.getDialogOptionAtCoordinate(screenX, screenY);
				// Dialog options and stats buttons act only when no menu button was hit, while a
				// chat submit wins even over a menu button.
				if (dialogOption != null && activateButton == null) {
					dialogOption.sendDialogKeywordCommand(communicationService);
				} else if (statsButton != null && activateButton == null) {
					statsButton.sendStatIncreaseCommand(communicationService);
				} else if (chatButtonAction != null && (activateButton == null || chatButtonAction.isChatSubmit())) {
					// only execute a submit within the chat popup menu banner
					// do not execute e.g. opening chat again
					chatButtonAction.executeAction(communicationService);
				} else {
					/* process hits of skill buttons (may need to start automatic invocation of skills
						priority:
						1. chat text input is handled earlier, in later processing
						2. skill buttons, if touched
						3. directions within the main map view, after the touch has widened to other
							areas outside of skill buttons
					 */
					PlayerSkill skillTouched = gameScreenPainter.getSkillButtonToolbarComponent().convertTouchCoordsToSkill(screenX, screenY);

					// 9 means the touch maps to no direction; 0 means the player's own field.
					byte direction = gameScreenPainter.getMapViewPainter().getDirectionFromMapViewCoordinate(screenX, screenY);
					
					/* close menu bar when there is a menu hit (menu buttons are deactivated when it is closed)
					 * this way, the menu bar always closed when something else is clicked;
					 * but it is not closed when the player tries to drag inside the map view for moving.
					 */
					if (activateButton == null && direction != 9) {
						gameScreenPainter.notifyCloseMenuBar();
					}
					
					/* touch down on main menu actions may actively change state,
					 * do not change movement direction in this case, as any touch down may change the menu mode;
					 * e.g. END_MOVEMENT (will be the target of all long touches),
					 * would stop player when activating the settings menu.
					 */
					if (activateButton == MenuButtonAction.TOGGLE_DESKTOP_MODE || activateButton == MenuButtonAction.TOGGLE_MENU_BAR || activateButton == MenuButtonAction.TOGGLE_STATS_OPEN || activateButton == MenuButtonAction.TOGGLE_QUESTLOG_OPEN || activateButton == MenuButtonAction.TOGGLE_CHAT_OPEN || activateButton == MenuButtonAction.TOGGE_INVENTORY_OPEN) {
					} else {
						/* determine whether a direction is hit; set or start movement lever;
						 * if no direction is touched (which does include skill buttons),
						 * nothing happens here
						 */
						if (direction == 0) {
							/* when sending direction 0, a "exit lever" is activated when something could be hit with a click,
							 * otherwise the player walks into the clicked direction.
							 */
							lastTouchDownPointOnPlayer = true;
						} 
						// One touch may carry both: the skill fires once and the direction is sent
						// too. When a skill is present, the long press is armed for the skill
						// only.
						processDirectionOrSkillDown(skillTouched, direction, LongPressType.TOUCH_DIRECTION);
					} 
				} 
			}	
		}
		
		return true;
	}

	@Override
	public boolean keyUp(int keycode) {
		// Releasing before the 0.4 s delay cancels the long press, so a short press only ever
		// gives a single move.
		if (notifyKeyDownLongPast.isScheduled()) {
			notifyKeyDownLongPast.cancel();
		}
		
		processDirectionOrSkillUp(LongPressType.KEY_DIRECTION);
		
		// this ends AUTO REPEAT for keys as direction indicator
		
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (queryScreenPainter.isQueryPending()) {
			// The query screen gets the touch-down point, not the point where the finger was
			// lifted.
			queryScreenPainter.notifyTouchUp(lastTouchDownPoint);
		}
		
		// Lets the first direction change of the next drag happen at once.
		nanoTimeOfLastDirectionDragChange = 0L;
		
		if (notifyTouchDownLongPast.isScheduled()) {
			notifyTouchDownLongPast.cancel();
		}

		processDirectionOrSkillUp(LongPressType.TOUCH_DIRECTION);

		// Both this flag and the open state below are read before the menu entry runs, so a menu
		// opened by this touch can be detected afterwards.
		boolean justPressedMenuItemPicker = false;
		
		// remember status for some action menu, before evaluating the click on any menu entry
		boolean inventoryOrGroundActionMenuOpenBefore = gameScreenPainter.isInventoryOrGroundActionMenuOpen();
		
		/* menu item list gets top priority, if it is open; do not let caller pass shop processing here,
		 * as a click on the menu entries need to be processed above window borders
		 */
		ItemActionMenuState.ItemActionMenuEntry menuEntry = gameScreenPainter.getMenuEntryAtCoordinate(lastTouchDownPoint.getX(), lastTouchDownPoint.getY());
		// Entries are hit-tested at the touch-down point, so a touch acts where it started even if
		// the finger moved.
		if (menuEntry != null) {
			justSentExamine = menuEntry.sendActionCommand(communicationService);
			// A counter step keeps the menu open, so the painter's window touch-up handling is
			// skipped.
			justPressedMenuItemPicker = menuEntry.isCounterIncreaseOrDecrease();
		}
		
		/* on counter increase/decrease: do not handle the touch up again as though
		 * an inventory is being opened
		 */
		if (!justPressedMenuItemPicker) {
			/* notify whether to handle a click on a ground item (from explore dialog),
			 * or a click on the inventory or from the equipment; note that only one of these
			 * may be true (as it is in this order)
			 */
			gameScreenPainter.notifyTouchUp(lastTouchDownPoint, lastTouchDownPointInGroundWindow, lastTouchDownPointInInventoryWindow, lastTouchDownPointInQuestLogWindow, justSentExamine, justOpenedQuestLog);
		}
		
		/* when some menu has just opened, send an event to close the menu bar;
		 * whenever some popup-menu should be opened, the menu bar should be closed to prevent accidental
		 * opening of the menu bar items (that is obvious for a smartphone touch user, but not for a pc user)
		 */
		if (!inventoryOrGroundActionMenuOpenBefore && gameScreenPainter.isInventoryOrGroundActionMenuOpen()) {
			// Runs only on a change from closed to open, not while a menu simply stays open.
			gameScreenPainter.notifyCloseMenuBar();
		}
		
		
		// main menu buttons are always pressable, even if the menue bar is open
		MenuButtonAction activateButton = gameScreenPainter.getSidebarComponent().notifyTouchDown(lastTouchDownPoint.getX(), lastTouchDownPoint.getY());
		// Menu buttons act on release and are hit-tested again at the touch-down point.
		if (activateButton == null && gameScreenPainter.getMenuBarComponent().isActive()) {
			// menu bar entries are only pressable if it is open
			activateButton = gameScreenPainter.getMenuBarComponent().notifyTouchDown(lastTouchDownPoint.getX(), lastTouchDownPoint.getY());
		}
		
		// only when menu bar is not just progressing / regressing it gets closed when any menu button is pressed
		if (activateButton != null && activateButton != MenuButtonAction.TOGGLE_MENU_BAR) {
			// Closing here would undo TOGGLE_MENU_BAR's own toggle below, so that action is
			// excluded.
			gameScreenPainter.notifyCloseMenuBar();
		}
		
		/* when the desktop mode button is activated,
		 * then the user interface mode changes;
		 */
		if (activateButton == MenuButtonAction.TOGGLE_DESKTOP_MODE) {
			gameScreenPainter.notifyScreenModeChange();
			LOG.info("toggle desktop mode");
		} else if (activateButton == MenuButtonAction.TOGGLE_MENU_BAR) {
			gameScreenPainter.notifyToggleMenuBar();
			LOG.info("toggle menu bar");
		} else if (activateButton == MenuButtonAction.TOGGLE_STATS_OPEN) {
			gameScreenPainter.notifyToggleStatsDialog();
			LOG.info("toggle stats dialog");
		} else if (activateButton == MenuButtonAction.TOGGLE_QUESTLOG_OPEN) {
			gameScreenPainter.notifyToggleQuestLogDialog();
			LOG.info("toggle questlog dialog");
		} else if (activateButton == MenuButtonAction.TOGGLE_CHAT_OPEN) {
			gameScreenPainter.notifyToggleChat();
			LOG.info("toggle chat dialog");
		} else if (activateButton == MenuButtonAction.TOGGE_INVENTORY_OPEN) {
			gameScreenPainter.notifyInventoryModeChange();
			LOG.info("change inventory mode");
		}
		
		// remove current selection from the menu bar in all cases
		gameScreenPainter.getSidebarComponent().notifyTouchUp();
		gameScreenPainter.getMenuBarComponent().notifyTouchUp();
		
		// Both flags apply to a single touch and must not carry over to the next one.
		justSentExamine = false;
		justOpenedQuestLog = false;
		
		return true;
	}

	/**
	 * Run by the long-press task about 0.4 s after a down that has not been released. While a
	 * query is pending nothing starts, so the query screen keeps receiving every event. Directions
	 * 0 and 9 start no movement, and a skill starts auto-fire with direction 0.
	 */
	void notifyTouchDownLongPast(NotifyTouchDownLongPressTask task) {
		// when switching to auto movement, we do no processing of the query handling,
		// the query screen painter needs to receive all events (down, up, move) in this case
		if (!queryScreenPainter.isQueryPending()) {
			byte direction = task.getDirection();

			if (direction == 9) {
				// no direction for auto-move/auto-skill-invocation
			} else if (direction == 0) {
				// no auto movement for apply lever, but allow skill invocation, if skill is active
			} else {
				// MOVE_START carries the direction as a single byte.
				CommandToServer commandToServer = CommandToServerBuilder.createCommandWithSingleByteData(CommandToServerId.MOVE_START, direction);
				communicationService.enqueueCommandToSend(commandToServer);
				
				autoMoveDirection = direction;
				// Records the source so that only its release stops this movement.
				autoMoveEventType = task.getLongPressEventType();
			}

			PlayerSkill skillTouched = task.getSkill();
			if (skillTouched != null) {
				longPressedSkillId = skillTouched.getSkillId();
				longPressedSkillEventType = task.getLongPressEventType();
				
				sendFireSkill(communicationService, CommandToServerId.INVOKE_START, longPressedSkillId, (byte) 0);
			}		
		}		
	}

	/**
	 * Sends one immediate action and arms a long press for the given source. A skill gets
	 * INVOKE_ONCE, a direction from 1 to 8 gets MOVE_ONCE, 0 sends APPLY_ANY_EXIT_LEVER without a
	 * long press, and 9 sends nothing.
	 */
	private void processDirectionOrSkillDown(PlayerSkill skillTouched, byte direction, LongPressType eventType) {
		/* check for immediate invocation of a skill, even if the player is already 
		 * auto-moving;
		 * ensure that long press action can be canceled with key-up / touch-up;
		 * the long press action is kept within two different fields for key-press ("auto move")
		 * and screen-touch (direction and skill invocation for long-clicks and dragged shoots)
		 */
		if (skillTouched != null) {

			if (eventType == LongPressType.TOUCH_DIRECTION) {
				// A task that is already pending is left alone: its timer and payload are not
				// restarted.
				if (!notifyTouchDownLongPast.isScheduled()) {
					notifyTouchDownLongPast.scheduleTouchDownEvent(skillTouched, TimeUtils.nanoTime());
				}
			} else {
				if (!notifyKeyDownLongPast.isScheduled()) {
					notifyKeyDownLongPast.scheduleTouchDownEvent(skillTouched, TimeUtils.nanoTime());
				}
			}

			sendFireSkill(communicationService, CommandToServerId.INVOKE_ONCE, skillTouched.getSkillId(), (byte) 0);
			lastInvokedSkillId = skillTouched.getSkillId();
		}

		/* check for direction
		 * for direction sending: always send one direction push to re-activate lever check;
		 * this is even true when the user has long-clicked a direction and only wants to switch
		 * to another map field parallel to his currently moving direction (e.g. left <=> right alley etc.)
		 */
		if (direction == 9) {
			// no direction for auto-move/auto-skill-invocation

		} else if (direction == 0) {
			// activate one-shot apply exit lever command
			CommandToServer commandToServer = CommandToServerBuilder.createCommandWithoutData(CommandToServerId.APPLY_ANY_EXIT_LEVER);
			communicationService.enqueueCommandToSend(commandToServer);

		} else {
			if (eventType == LongPressType.TOUCH_DIRECTION) {
				// If a skill armed the task just above, this check fails, so a touch hitting both
				// a skill and a direction only long-presses the skill.
				if (!notifyTouchDownLongPast.isScheduled()) {
					notifyTouchDownLongPast.scheduleTouchDownEvent(direction, TimeUtils.nanoTime());
				}
			} else {
				if (!notifyKeyDownLongPast.isScheduled()) {
					notifyKeyDownLongPast.scheduleTouchDownEvent(direction, TimeUtils.nanoTime());
				}
			}

			CommandToServer commandToServer = CommandToServerBuilder.createCommandWithSingleByteData(
					CommandToServerId.MOVE_ONCE, direction);
			communicationService.enqueueCommandToSend(commandToServer);
		}		
	}

	/**
	 * Stops only actions started by the same source, so releasing a key leaves touch-driven
	 * movement or fire running, and the other way round.
	 */
	private void processDirectionOrSkillUp(LongPressType eventType) {
		// stop auto movement
		if (autoMoveDirection != 0 && eventType == autoMoveEventType) {
			LOG.info("stop auto movement");

			CommandToServer commandStop = CommandToServerBuilder.createCommandWithoutData(CommandToServerId.MOVE_STOP);
			communicationService.enqueueCommandToSend(commandStop);

			autoMoveDirection = 0;
			autoMoveEventType = null;
		}

		// stop auto-fire
		if (longPressedSkillId != 0 && eventType == longPressedSkillEventType) {
			LOG.info("stop auto fire");

			longPressedSkillId = 0;
			longPressedSkillEventType = null;

			communicationService.enqueueCommandToSend(CommandToServerBuilder.createCommandWithoutData(CommandToServerId.INVOKE_STOP));
		}
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		/* cancel movement when the user drags his finger out of the original direction;
		 * however, cancel when just skill invocation change is being done;
		 * only restart when the user is still in the new touched direction
		 * 
		 * only process a direction change every we defined ms, otherwise it
		 * gets way too hard to change the steering for the character for the player
		 */
		if (queryScreenPainter.isQueryPending()) {
			queryScreenPainter.notifyTouchDragged(lastTouchDownPoint.x, lastTouchDownPoint.y, screenX, screenY);
		} else {
			// Drag steering only applies while auto movement runs, at most once per 160 ms after
			// the first change (0L means no change yet).
			if (autoMoveDirection != 0 && (nanoTimeOfLastDirectionDragChange == 0L || TimeUtils.timeSinceNanos(nanoTimeOfLastDirectionDragChange) > DELAY_DRAG_DIRECTION_CHANGE_MS * 1000000L)) {
				byte direction = gameScreenPainter.getMapViewPainter().getDirectionFromMapViewCoordinate(screenX, screenY);
				// Directions 0 and 9, and the current direction, are ignored, so dragging onto the
				// player or off the map keeps the current movement.
				if (autoMoveDirection != direction && direction != 9 && direction != 0) {
					CommandToServer commandToServer = CommandToServerBuilder.createCommandWithSingleByteData(CommandToServerId.MOVE_START, direction);
					communicationService.enqueueCommandToSend(commandToServer);

					autoMoveDirection = direction;

					nanoTimeOfLastDirectionDragChange = TimeUtils.nanoTime();
				}
			}

			/* shooting gesture:
			 * start invocation again (through auto-fire events) if the player
			 * drags away from a selected character (very simlar to drag and drop
			 * - except that we have a direction continually while dragging!
			 */
			if (lastTouchDownPointOnPlayer && lastInvokedSkillId > 0 && longPressedSkillId == 0) {
				float dragDistanceRelativeToMapView = gameScreenPainter.getScreenDistanceRelativeToMapView(lastTouchDownPoint.x, lastTouchDownPoint.y, screenX, screenY);
				// The drag must reach 0.1 in distance relative to the map view before a direction
				// counts.
				if (dragDistanceRelativeToMapView >= 0.1f) {
					byte direction = gameScreenPainter.getMapViewPainter().getDirectionFromMapViewCoordinate(screenX, screenY);
					if (direction != 0 && direction != 9) {

						LOG.info("shooting gesture distance={}, direction={}", dragDistanceRelativeToMapView, direction);

						// similar to long press invocation: set the "last invoked skill" as an auto-fire-ability
						longPressedSkillId = lastInvokedSkillId;
						// Registered as a touch, so the touch up ends this auto-fire with
						// INVOKE_STOP.
						longPressedSkillEventType = LongPressType.TOUCH_DIRECTION;

						sendFireSkill(communicationService, CommandToServerId.INVOKE_START, longPressedSkillId, direction);
					}
				}
			}

			/* process a drag on the ground window (in order to move through the actions list,
			 * and through the loot-one-by-one menu)
			 */
			if (lastTouchDownPointInGroundWindow) {
				// Drags go to the window where the touch began, checked in this order.
				gameScreenPainter.notifyGroundWindowDragged(lastTouchDownPoint.x, lastTouchDownPoint.y, screenX, screenY);
			} else if (lastTouchDownPointInInventoryWindow) {
				gameScreenPainter.notifyInventoryWindowDragged(lastTouchDownPoint.x, lastTouchDownPoint.y, screenX, screenY);
			} else if (lastTouchDownPointInQuestLogWindow && gameScreenPainter.isQuestLogOpen()) {
				gameScreenPainter.notifyQuestLogWindowDragged(lastTouchDownPoint.x, lastTouchDownPoint.y, screenX, screenY);
			}
		}

		return true;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		// Returning false leaves mouse moves and scrolls unconsumed, for any other processor.
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	/**
	 * The payload is 3 bytes: the direction (1 byte), then the skill id as a short (2 bytes). The
	 * builder is closed in finally, even if building or enqueueing throws.
	 */
	private void sendFireSkill(DarkfireCommunicationService communicationService, CommandToServerId commandId, int skillId, byte direction) {
		CommandToServerBuilder builder = null;
		try {
			// create FIRE command with "3 bytes" payload
			builder = new CommandToServerBuilder(commandId, 3);
			builder.writeByte(direction);
			builder.writeShort(skillId);

			communicationService.enqueueCommandToSend(builder.build());
		} finally {
			if (builder != null) {
				builder.close();
			}
		}		
	}

	@Override
	public void notifyMapAreaChanged() {
		// A map area change stops auto movement and auto-fire for both sources.
		processDirectionOrSkillUp(LongPressType.TOUCH_DIRECTION);
		processDirectionOrSkillUp(LongPressType.KEY_DIRECTION);
	}

	/**
	 * Whenever the game-screen is either paused or resumed, the game input processor receives
	 * this event. The pending long-press tasks for touch and keyboard are canceled, the last
	 * invoked skill is forgotten and the touch-down state of the last touch is reset.
	 */
	public void notifyPauseOrResume() {
		notifyTouchDownLongPast.cancel();
		notifyKeyDownLongPast.cancel();
		
		lastInvokedSkillId = 0;
		lastTouchDownPointInGroundWindow = false;
		lastTouchDownPointInInventoryWindow = false;
		lastTouchDownPointInQuestLogWindow = false;
		lastTouchDownPointOnPlayer = false;
	}

}
