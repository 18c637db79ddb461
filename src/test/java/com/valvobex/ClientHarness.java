package com.valvobex;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.communication.ServerGameState;
import com.valvobex.desktop.platformspec.PlatformSpecificServiceDesktopImpl;
import com.valvobex.utils.Point;
import com.valvobex.view.GameScreenPainter;
import com.valvobex.view.MenuButtonAction;
import com.valvobex.view.events.QueryButton;
import com.valvobex.view.query.QueryScreenPainter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * The real client application, headless, in the test working directory, driven through the input
 * processor that it registered.
 */
public class ClientHarness implements AutoCloseable {
	public final DarkfireClientApplication application;
	public final HeadlessGdx gdx;

	public ClientHarness() {
		System.setProperty("darkfire.server.host", "127.0.0.1");
		application = new DarkfireClientApplication(new PlatformSpecificServiceDesktopImpl());
		gdx = new HeadlessGdx(application);
	}

	/** Removes what an earlier client run wrote into the working directory. */
	public static void deleteLocalFiles() {
		deleteRecursively(new File("acc"));
		deleteRecursively(new File("faces"));
		deleteRecursively(new File("face"));
	}

	static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	public InputProcessor input() {
		return Gdx.input.getInputProcessor();
	}

	public DarkfireCommunicationService service() {
		return field(application, "darkfireCommunicationService");
	}

	public ServerGameState state() {
		return service().getServerGameState();
	}

	public QueryScreenPainter queryPainter() {
		return field(application, "queryScreenPainter");
	}

	public GameScreenPainter gamePainter() {
		return field(application, "gameScreenPainter");
	}

	/** The query type that the query screen shows, null while the game screen is shown. */
	public QueryTypeId shownQuery() {
		return gdx.onRenderThread(() -> field(queryPainter(), "pendingQueryType"));
	}

	public void awaitQuery(QueryTypeId queryTypeId) {
		HeadlessGdx.awaitTrue("query " + queryTypeId, () -> shownQuery() == queryTypeId);
	}

	public void tap(int x, int y) {
		gdx.onRenderThread(() -> input().touchDown(x, y, 0, 0));
		gdx.frames(1);
		gdx.onRenderThread(() -> input().touchUp(x, y, 0, 0));
		gdx.frames(2);
	}

	public void drag(int fromX, int fromY, int toX, int toY) {
		gdx.onRenderThread(() -> input().touchDown(fromX, fromY, 0, 0));
		for (int i = 1; i <= 5; i++) {
			int x = fromX + (toX - fromX) * i / 5;
			int y = fromY + (toY - fromY) * i / 5;
			gdx.onRenderThread(() -> input().touchDragged(x, y, 0));
			gdx.frames(1);
		}
		gdx.onRenderThread(() -> input().touchUp(toX, toY, 0, 0));
		gdx.frames(2);
	}

	/** Touch down, hold past the long-press delay, then touch up. */
	public void hold(int x, int y, long millis) {
		gdx.onRenderThread(() -> input().touchDown(x, y, 0, 0));
		HeadlessGdx.sleep(millis);
		gdx.onRenderThread(() -> input().touchUp(x, y, 0, 0));
		gdx.frames(2);
	}

	/**
	 * The point of the window, among those that the hit test accepts, nearest to their middle;
	 * null when it accepts none.
	 */
	public Point find(BiPredicate<Integer, Integer> hitTest) {
		gdx.frames(2);
		return gdx.onRenderThread(() -> {
			List<Point> hits = new ArrayList<>();
			long sumX = 0, sumY = 0;
			for (int y = 1; y < HeadlessGdx.HEIGHT; y += 3) {
				for (int x = 1; x < HeadlessGdx.WIDTH; x += 3) {
					if (hitTest.test(x, y)) {
						hits.add(new Point(x, y));
						sumX += x;
						sumY += y;
					}
				}
			}
			if (hits.isEmpty()) {
				return null;
			}
			int middleX = (int) (sumX / hits.size()), middleY = (int) (sumY / hits.size());
			return hits.stream().min(Comparator.comparingInt(p -> Math.abs(p.x - middleX) + Math.abs(p.y - middleY))).get();
		});
	}

	/** A point of the map view in the given direction from the player, 0 for the player's tile. */
	public Point mapPoint(int direction) {
		return find((x, y) -> gamePainter().getMapViewPainter().getDirectionFromMapViewCoordinate(x, y) == direction);
	}

	/** A point on a sidebar or menu bar button: the sidebar's buttons first, then the open menu bar's. */
	public Point menuButton(MenuButtonAction action) {
		return find((x, y) -> {
			MenuButtonAction hit = gamePainter().getSidebarComponent().notifyTouchDown(x, y);
			if (hit == null && gamePainter().getMenuBarComponent().isActive()) {
				hit = gamePainter().getMenuBarComponent().notifyTouchDown(x, y);
			}
			gamePainter().getSidebarComponent().notifyTouchUp();
			gamePainter().getMenuBarComponent().notifyTouchUp();
			return hit == action;
		});
	}

	/** A point on a menu action: on the sidebar, or on the menu bar, which the sidebar's dots button opens. */
	public Point shownMenuButton(MenuButtonAction action) {
		Point point = menuButton(action);
		if (point == null) {
			Point dots = menuButton(MenuButtonAction.TOGGLE_MENU_BAR);
			tap(dots.x, dots.y);
			point = menuButton(action);
		}
		return point;
	}

	public void tapMenu(MenuButtonAction action) {
		Point point = shownMenuButton(action);
		tap(point.x, point.y);
	}

	public void type(String text) {
		for (char c : text.toCharArray()) {
			gdx.onRenderThread(() -> input().keyTyped(c));
		}
	}

	public void key(int keycode) {
		gdx.onRenderThread(() -> input().keyDown(keycode));
		gdx.onRenderThread(() -> input().keyUp(keycode));
		gdx.frames(2);
	}

	/**
	 * The query screen's buttons, found by hit-testing the window, one point inside each, in
	 * reading order (top to bottom, left to right).
	 */
	public List<Point> queryButtons() {
		gdx.frames(2);
		return gdx.onRenderThread(() -> {
			Method hitTest = QueryScreenPainter.class.getDeclaredMethod("getButtonAtCoordinate", int.class, int.class);
			hitTest.setAccessible(true);
			Map<QueryButton, Point> found = new IdentityHashMap<>();
			List<Point> points = new ArrayList<>();
			for (int y = 2; y < HeadlessGdx.HEIGHT; y += 4) {
				for (int x = 2; x < HeadlessGdx.WIDTH; x += 4) {
					QueryButton button = (QueryButton) hitTest.invoke(queryPainter(), x, y);
					if (button != null && !found.containsKey(button)) {
						Point point = new Point(x + 4, y + 4);
						found.put(button, point);
						points.add(point);
					}
				}
			}
			return points;
		});
	}

	public void tapQueryButton(int index) {
		Point point = queryButtons().get(index);
		tap(point.x, point.y);
	}

	public long accountId() {
		return state().getUserAccountSettings().getAccountUniqueId();
	}

	public void acceptTerms() {
		awaitQuery(QueryTypeId.NOT_CONNECTED_TERMS);
		tapQueryButton(0);
		awaitQuery(QueryTypeId.NOT_CONNECTED_START_SCREEN);
	}

	/** Accepts the terms, presses the start button and waits for the account to be logged in. */
	public void startNewAccount(StandIn server) {
		acceptTerms();
		tapQueryButton(0);
		server.awaitLine("recv LOGIN_ACCOUNT mode 0 account " + Long.toHexString(accountId()) + " created");
	}

	/** In the character creation query: chooses the shown template and keeps the suggested name. */
	public String createCharacter(StandIn server) {
		awaitQuery(QueryTypeId.CREATE_CHAR);
		tapQueryButton(2);
		awaitQuery(QueryTypeId.CREATE_CHAR_NAME);
		String name = state().getQueryState().getQueryCharCreationInfo().getSuggestedName();
		key(com.badlogic.gdx.Input.Keys.ENTER);
		server.awaitLine("enter world " + name);
		awaitInWorld();
		return name;
	}

	/** A new player's client, with a new account and character, in the stand-in's world. */
	public static ClientHarness inWorld(StandIn server) {
		ClientHarness client = new ClientHarness();
		client.startNewAccount(server);
		client.createCharacter(server);
		return client;
	}

	public void awaitInWorld() {
		HeadlessGdx.awaitTrue("game screen with map", () -> shownQuery() == null && state().getMapState() != null);
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (field.getName().equals(name)) {
						field.setAccessible(true);
						return (T) field.get(owner);
					}
				}
			}
			throw new IllegalArgumentException("No field " + name + " in " + owner.getClass());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() {
		gdx.close();
	}
}
