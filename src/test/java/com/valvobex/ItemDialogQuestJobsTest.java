/*
 * End-to-end tests of the game screen, each one starting from a new account and character in the
 * StandIn world. An item is tapped at a cell computed from its list index and the inventory or
 * ground component's bounds and face size. The entry in the item menu that this opens is then
 * found by hit-testing the window through the game painter. Commands are checked against the
 * server's logged lines, and the state they change is polled until it matches. Dialog options and
 * quest log entries are found the same way, by matching their private fields through reflection,
 * and reads of item lists run on the render thread.
 */
package com.valvobex;

import com.badlogic.gdx.Input;
import com.valvobex.communication.CommandUtils;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.state.DialogState;
import com.valvobex.state.GameObject;
import com.valvobex.state.QuestAction;
import com.valvobex.state.QuestState;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.MenuButtonAction;
import com.valvobex.view.screencomponents.InventoryAndGroundComponent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Inventory and ground, NPC dialog, quest log, and the death splash of the map view. */
class ItemDialogQuestJobsTest {
	@TempDir
	Path serverData;

	@BeforeEach
	void cleanWorkingDirectory() {
		ClientHarness.deleteLocalFiles();
	}

	/**
	 * The ground flag picks which of the painter's two private window components is read.
	 */
	private static InventoryAndGroundComponent window(ClientHarness client, boolean ground) {
		return ClientHarness.field(client.gamePainter(), ground ? "groundComponent" : "inventoryComponent");
	}

	private static List<GameObject> items(ClientHarness client, boolean ground) {
		return ground ? client.state().getGameObjectState().getGround() : client.state().getGameObjectState().getInventory();
	}

	/**
	 * The lookup runs on the render thread so that the list is never read while an update from the
	 * server changes it.
	 */
	private static GameObject item(ClientHarness client, boolean ground, String name) {
		return client.gdx.onRenderThread(() -> itemNow(client, ground, name));
	}

	private static GameObject itemNow(ClientHarness client, boolean ground, String name) {
		// Returns the first item with the name, or null when there is none; later items with the
		// same name are never found.
		return items(client, ground).stream().filter(item -> item.getName().equals(name)).findFirst().orElse(null);
	}

	/** Taps the item in its window: the inventory fills columns of two from the bottom, the ground a column from the bottom. */
	private static void tapItem(ClientHarness client, boolean ground, String name) {
		// Worked example for the inventory, with a face size of 32 and index 3: the column is 3 /
		// 2 = 1 and the row from the bottom is 3 % 2 = 1, so x = left + 32 + 16 and y = bottom -
		// 32 - 16.
		int index = client.gdx.onRenderThread(() -> items(client, ground).indexOf(itemNow(client, ground, name)));
		InventoryAndGroundComponent window = window(client, ground);
		Rect bounds = window.getComponentBounds();
		int size = window.getInventoryFaceSize();
		int x = ground ? bounds.left + size / 2 : bounds.left + (index / 2) * size + size / 2;
		int y = ground ? bounds.bottom - index * size - size / 2 : bounds.bottom - (index % 2) * size - size / 2;
		client.tap(x, y);
	}

	/** Taps the entry of the open item menu with the action id, or its slider button. */
	private static void tapAction(ClientHarness client, int actionId, String slider) {
		// For a count slider, the ground window's listener is checked first, then the inventory's;
		// the named entry is taken only if its action id matches and its window's action menu is
		// open.
		Object sliderEntry = slider == null ? null : client.gdx.onRenderThread(() -> {
			for (boolean ground : new boolean[] {true, false}) {
				Object entry = ClientHarness.field(ClientHarness.field(window(client, ground), "itemActionMenuListener"), slider);
				if (ClientHarness.<Integer>field(entry, "actionId") == actionId && window(client, ground).isActionMenuOpen()) {
					return entry;
				}
			}
			return null;
		});
		// Without a slider this matches any entry with the action id that is not a count button;
		// with a slider it matches only that same entry object.
		Point point = client.find((x, y) -> {
			Object entry = client.gamePainter().getMenuEntryAtCoordinate(x, y);
			return entry != null && (slider == null
					? !client.gamePainter().getMenuEntryAtCoordinate(x, y).isCounterIncreaseOrDecrease()
							&& ClientHarness.<Integer>field(entry, "actionId") == actionId
					: entry == sliderEntry);
		});
		// find returns null when no point matches, so a missing entry fails here with a
		// NullPointerException.
		client.tap(point.x, point.y);
	}

	private static void act(ClientHarness client, StandIn server, boolean ground, String name, int actionId, String command) {
		// The item is captured before the tap because the action can remove it, as drinking
		// removes the potion, and its unique id is needed for the expected server line.
		GameObject item = item(client, ground, name);
		tapItem(client, ground, name);
		tapAction(client, actionId, null);
		server.awaitLine("recv " + command + " " + item.getUniqueId());
	}

	@Test
	void itemActionsSendTheirCommandsAndTheAnswersFillBothWindows() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			// Waiting for six inventory and four ground items makes sure both lists have arrived
			// before any item is tapped.
			HeadlessGdx.awaitTrue("items", () -> items(client, false).size() == 6 && items(client, true).size() == 4);
			client.tapMenu(MenuButtonAction.TOGGE_INVENTORY_OPEN);

			act(client, server, false, "bread", 1, "EAT");
			// One eat is expected to leave 2 breads in the stack.
			HeadlessGdx.awaitTrue("bread eaten", () -> item(client, false, "bread").getNrof() == 2);
			act(client, server, false, "mana potion", 2, "DRINK");
			HeadlessGdx.awaitTrue("potion drunk", () -> item(client, false, "mana potion") == null);
			act(client, server, false, "short sword", 4, "EQUIP");
			HeadlessGdx.awaitTrue("equipped", () -> item(client, false, "short sword").isStateEquipped());
			act(client, server, false, "short sword", 5, "UNEQUIP");
			HeadlessGdx.awaitTrue("unequipped", () -> !item(client, false, "short sword").isStateEquipped());
			act(client, server, false, "old diary", 13, "READ");
			act(client, server, true, "bedroll", 12, "SLEEP");
			act(client, server, true, "trapdoor", 3, "ENTER");
			act(client, server, true, "wheel", 14, "TURN");

			GameObject coins = item(client, false, "coins");
			tapItem(client, false, "coins");
			// The drop count goes 0 + 1 + 1 = 2 after two taps on the increase button, so action
			// 103 sends DROP with a count of 2.
			tapAction(client, 103, "entryCountDropIncrease");
			tapAction(client, 103, "entryCountDropIncrease");
			tapAction(client, 103, null);
			server.awaitLine("recv DROP " + coins.getUniqueId() + " 2");
			HeadlessGdx.awaitTrue("two coins dropped", () -> item(client, true, "coins") != null && item(client, true, "coins").getNrof() == 2);
			// Action 104 drops the rest of the coins, after which the ground stack holds 50 coins.
			act(client, server, false, "coins", 104, "DROP");
			HeadlessGdx.awaitTrue("all coins dropped", () -> item(client, false, "coins") == null && item(client, true, "coins").getNrof() == 50);

			GameObject arrows = item(client, true, "arrows");
			tapItem(client, true, "arrows");
			// A single increase sets the count to 1 for action 100, and action 101 then takes
			// every remaining arrow, which leaves 20 in the inventory.
			tapAction(client, 100, "entryCountGetIncrease");
			tapAction(client, 100, null);
			server.awaitLine("recv GET " + arrows.getUniqueId() + " 1");
			act(client, server, true, "arrows", 101, "GET");
			HeadlessGdx.awaitTrue("all arrows taken", () -> item(client, true, "arrows") == null && item(client, false, "arrows").getNrof() == 20);

			GameObject rune = item(client, false, "rune of power");
			tapItem(client, false, "rune of power");
			tapAction(client, 106, null);
			server.awaitLine("recv EXAMINE " + rune.getUniqueId());
			// The examine answer from the server fills in the item's value text.
			HeadlessGdx.awaitTrue("examined", () -> "A rune that strengthens a skill.".equals(item(client, false, "rune of power").getValueText()));

			client.tap(5, 5);
			tapItem(client, false, "rune of power");
			tapAction(client, 15, null);
			client.awaitQuery(QueryTypeId.CHOOSE_SKILL_FOR_RUNE);
			// The chooser's bounds are private, so they are read by reflection, and the tap goes
			// to their centre: for example, left 100 and right 400 give x 250.
			Rect skills = client.gdx.onRenderThread(() -> ClientHarness.field(ClientHarness.field(client.queryPainter(), "componentChooseSkillForRune"), "bounds"));
			// three skills in one row: the middle one is the second skill
			client.tap((skills.left + skills.right) / 2, (skills.top + skills.bottom) / 2);
			server.awaitLine("recv USE_RUNE " + rune.getUniqueId() + " 2");
			// Choosing a skill sends USE_RUNE with the skill's index and returns the client to the
			// game screen.
			client.awaitInWorld();
		}
	}

	private static DialogState dialog(ClientHarness client) {
		return client.state().getDialogState();
	}

	private static void tapOption(ClientHarness client, Predicate<Object> option) {
		Point point = client.find((x, y) -> {
			Object hit = client.gamePainter().getDialogOptionAtCoordinate(x, y);
			// The close box is a dialog option too, so it is excluded before the predicate is
			// tested.
			return hit != null && !ClientHarness.<Boolean>field(hit, "closeBox") && option.test(hit);
		});
		client.tap(point.x, point.y);
	}

	/**
	 * Both predicates compare a private field of the hit option, its keyword or its quest action.
	 */
	private static Predicate<Object> keyword(String keyword) {
		return option -> keyword.equals(ClientHarness.field(option, "keyword"));
	}

	private static Predicate<Object> quest(QuestAction action) {
		return option -> action == ClientHarness.field(option, "questAction");
	}

	@Test
	void talkingToMaraLeadsThroughHerDialogAndQuest() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			// Three steps right and two up lead into the dialog, and the pause lets each move go
			// through before the next key is sent.
			for (int key : new int[] {Input.Keys.RIGHT, Input.Keys.RIGHT, Input.Keys.RIGHT, Input.Keys.UP, Input.Keys.UP}) {
				client.key(key);
				HeadlessGdx.sleep(150);
			}
			HeadlessGdx.awaitTrue("dialog", () -> dialog(client) != null && dialog(client).isActive());
			assertEquals("Old Mara", dialog(client).getTargetName());
			// The first dialog is expected to offer two keywords, a quest start and two rewards.
			assertEquals(2, dialog(client).getDialogStateKeywordOptionsSize());
			assertEquals(QuestAction.START, dialog(client).getQuestAction());
			assertEquals(2, dialog(client).getDialogStateQuestRewardsSize());

			tapOption(client, keyword("weather"));
			server.awaitLine("recv DIALOG_SELECT weather 7001");
			HeadlessGdx.awaitTrue("next dialog", () -> dialog(client).getMessage().startsWith("The weather?"));
			tapOption(client, quest(QuestAction.START));
			server.awaitLine("recv DIALOG_SELECT quest accept 1");
			// Accepting the quest adds quest id 1 to the log.
			HeadlessGdx.awaitTrue("quest in the log", () -> client.state().getQuestLogState().getQuestStates().stream()
					.anyMatch(quest -> quest.getQuestId() == 1));
			tapOption(client, keyword("goodbye"));
			HeadlessGdx.awaitTrue("dialog closed", () -> !dialog(client).isActive());

			// Space opens the dialog again, and this time it offers completion of the quest.
			client.key(Input.Keys.SPACE);
			HeadlessGdx.awaitTrue("completion offered", () -> dialog(client).isActive() && dialog(client).getQuestAction() == QuestAction.COMPLETE);
			tapOption(client, quest(QuestAction.COMPLETE));
			server.awaitLine("recv DIALOG_SELECT quest complete 1");
			// Completing the quest is expected to raise the inventory coins to 60 and to remove
			// quest 1 from the log.
			HeadlessGdx.awaitTrue("rewards and quest done", () -> item(client, false, "coins").getNrof() == 60
					&& client.state().getQuestLogState().getQuestStates().stream().noneMatch(quest -> quest.getQuestId() == 1));
			tapOption(client, keyword("goodbye"));
			HeadlessGdx.awaitTrue("dialog closed", () -> !dialog(client).isActive());
		}
	}

	@Test
	void questLogListsTheQuestsOpensAnEntryAndScrolls() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			// Eight quests come with the world, and the first one is checked by its name and task
			// text.
			HeadlessGdx.awaitTrue("quests", () -> client.state().getQuestLogState().getQuestStates().size() == 8);
			QuestState first = client.state().getQuestLogState().getQuestStates().get(0);
			assertEquals("Explore the room", first.getName());
			assertEquals("Walk to every corner of the room.", first.getTaskDescription());
			client.tapMenu(MenuButtonAction.TOGGLE_QUESTLOG_OPEN);
			assertTrue(client.gamePainter().isQuestLogOpen());
			Object log = ClientHarness.field(client.gamePainter(), "questLogComponent");
			// Opening the log selects quest id 2 on its own, so the selection is awaited rather
			// than asserted.
			HeadlessGdx.awaitTrue("first entry open", () -> ClientHarness.<Integer>field(log, "selectedQuestId") == 2);

			// The entry for quest 3 is found by scanning for a log action that carries that id,
			// and tapping it selects that quest.
			Point second = client.find((x, y) -> {
				Object action = client.gamePainter().getQuestLogActionAtCoordinate(x, y);
				return action != null && ClientHarness.<Integer>field(action, "questId") == 3;
			});
			client.tap(second.x, second.y);
			assertEquals(3, (int) ClientHarness.<Integer>field(log, "selectedQuestId"));

			Object scroll = ClientHarness.field(log, "scrollStateController");
			// A drag 150 pixels upwards scrolls the list, and a negative display scroll length
			// shows that the content moved up.
			client.drag(second.x, second.y, second.x, second.y - 150);
			assertTrue(client.gdx.onRenderThread(() -> ((com.valvobex.view.events.ScrollStateController) scroll).getDisplayScrollLength()) < 0);

			// scrolled to the end, the last entry ends above the book's bottom frame, which is two frame depths tall
			client.drag(second.x, HeadlessGdx.HEIGHT - 1, second.x, 0);
			int lastQuestId = client.state().getQuestLogState().getQuestStates().get(7).getQuestId();
			// The scan runs up from the bottom row at the entry's x, so the first hit on the last
			// quest is its lowest row; y + 1 is its exclusive bottom, and -1 means the entry was
			// not found.
			int lastEntryBottom = client.gdx.onRenderThread(() -> {
				for (int y = HeadlessGdx.HEIGHT - 1; y > 0; y--) {
					Object action = client.gamePainter().getQuestLogActionAtCoordinate(second.x, y);
					if (action != null && ClientHarness.<Integer>field(action, "questId") == lastQuestId) {
						return y + 1;
					}
				}
				return -1;
			});
			// For example, a component bottom of 400 and a bookFrameDepth of 12 put the frame top
			// at 400 - 24 = 376.
			int frameTop = ((com.valvobex.view.screencomponents.GameScreenComponent) log).getComponentBounds().bottom
					- 2 * ClientHarness.<Integer>field(log, "bookFrameDepth");
			// Requiring a value above 0 also rejects the -1 of an entry that was not found.
			assertTrue(lastEntryBottom > 0 && lastEntryBottom <= frameTop, "last entry ends at " + lastEntryBottom + ", frame starts at " + frameTop);
		}
	}

	@Test
	void deathShowsTheDeathSplash() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			// The /die command is queued on the render thread, and its effect is polled on the map
			// state's death splash flag.
			client.gdx.onRenderThread(() -> client.service().enqueueCommandToSend(CommandUtils.createUserCommand("/die", false)));
			HeadlessGdx.awaitTrue("death splash", () -> client.state().getMapState().isDeathSplashImageDisplayed());
		}
	}
}
