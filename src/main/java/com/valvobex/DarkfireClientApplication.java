/*
 * Starts the client and drives its frame loop. create loads or creates the user account settings
 * and builds the communication service, fonts, animation timer and the query and game painters. It
 * then wires the input processor to the game painter and to libGDX input, and sets the state to
 * RUNNING. Each render while RUNNING draws either the query screen (when disconnected or a query
 * is pending) or the game screen. pause and resume rebuild the graphics resources held by the
 * faces manager, the system image manager and the game painter. resize regenerates fonts before
 * the painters see the new size, and dispose stops communication before releasing the painters and
 * fonts.
 */
package com.valvobex;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.FPSLogger;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.DarkfireCommunicationServiceImpl;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.platformspec.PlatformSpecificService;
import com.valvobex.state.GameRunState;
import com.valvobex.state.QueryState;
import com.valvobex.state.UserAccountSettings;
import com.valvobex.view.GameScreenPainter;
import com.valvobex.view.events.GameInputProcessor;
import com.valvobex.view.fonts.FontServiceImpl;
import com.valvobex.view.query.QueryScreenPainter;

/**
 * Darkfire client application. Initializes the client and processes main
 * application loop that draws the screen.
 */
public class DarkfireClientApplication extends ApplicationAdapter {
	private static final Logger LOG = LoggerFactory.getLogger(DarkfireClientApplication.class);
	
	private DarkfireCommunicationService darkfireCommunicationService;

	/**
	 * Starts as PAUSED so render draws nothing until create has built every painter and switched
	 * the state to RUNNING.
	 */
	private GameRunState stateRun = GameRunState.PAUSED;
	private AnimationTime animationTime;
	private GameScreenPainter gameScreenPainter;
	private GameInputProcessor gameInputProcessor;
	private QueryScreenPainter queryScreenPainter;
	private FontServiceImpl fontService;
	private PlatformSpecificService platformSpecificService;
	
	private FPSLogger fpsLogger;

	/**
	 * The platform service is only stored here; its init is called at the end of create, after the
	 * painters that receive it exist.
	 */
	public DarkfireClientApplication(PlatformSpecificService platformSpecificService) {
		this.platformSpecificService = platformSpecificService;
	}

	@Override
	public void create() {
		Gdx.app.setLogLevel(Application.LOG_INFO);
		fpsLogger = new FPSLogger();
		UserAccountSettings userAccountSettings = new UserAccountSettings();
		userAccountSettings.loadFromFileOrCreateNew();
		darkfireCommunicationService = new DarkfireCommunicationServiceImpl(userAccountSettings);
		fontService = new FontServiceImpl();
		animationTime = new AnimationTime();
		queryScreenPainter = new QueryScreenPainter(darkfireCommunicationService, platformSpecificService);
		gameScreenPainter = new GameScreenPainter(darkfireCommunicationService, platformSpecificService);
		stateRun = GameRunState.RUNNING;
		gameInputProcessor = new GameInputProcessor(gameScreenPainter, queryScreenPainter, darkfireCommunicationService);
		// Lets the game painter notify the input processor when the map view changes, so input can
		// follow the visible map.
		gameScreenPainter.registerMapViewChangedListener(gameInputProcessor);
		Gdx.input.setInputProcessor(gameInputProcessor);
		platformSpecificService.init();
		
		// Only an account already persisted on the server connects at startup; a newly created one
		// leaves the client disconnected, so render keeps showing the query screen.
		if (!userAccountSettings.isCreatedNotPersistedOnServer()) {
			// There is a persisted user account, login to server right away.
			darkfireCommunicationService.startCommunicationThreadIfNotRunning();
		}
	}

	@Override
	public void render() {
		if (stateRun == GameRunState.RUNNING) {
			fpsLogger.log();
			animationTime.update();
			// Connection state is taken from whether the communication thread runs, not from the
			// game state, which is read anyway because the query screen also needs it.
			boolean connectedToServer = darkfireCommunicationService.isCommunicationThreadRunning();
			ServerGameState serverGameState = darkfireCommunicationService.getServerGameState();
			// While disconnected the query screen is drawn and the game painter is told so; a
			// pending query wins over the game screen once connected.
			if (!connectedToServer) {
				queryScreenPainter.drawScreen(serverGameState, animationTime);
				gameScreenPainter.notifyStateNotConnected();
			} else {
				QueryState queryState = serverGameState.getQueryState();
				// The query state may be null, which is treated like no pending query, so the game
				// screen is drawn.
				if (queryState != null && queryState.isQueryPending()) {
					queryScreenPainter.drawScreen(serverGameState, animationTime);
				} else {
					gameScreenPainter.drawScreen(serverGameState, animationTime);
					// The query painter is told each frame that the game screen was shown instead
					// of a query.
					queryScreenPainter.notifyQueryInactive();
				}
			}
		}
	}
	
	@Override
	public void pause() {
		// Graphics resources are reset before the state changes; the null checks cover pause
		// arriving before create has set the fields.
		resetGraphicsResources();
		stateRun = GameRunState.PAUSED;
		if (gameInputProcessor != null) {
			gameInputProcessor.notifyPauseOrResume();
		}
	}
	
	@Override
	public void resume() {
		resetGraphicsResources();
		stateRun = GameRunState.RUNNING;
		if (darkfireCommunicationService != null) {
      ServerGameState serverGameState = darkfireCommunicationService.getServerGameState();
			// Connects unless the account is known to be created but not yet persisted on the
			// server, matching the rule in create; a missing game state or settings still starts
			// the thread.
			if (serverGameState == null || serverGameState.getUserAccountSettings() == null || !serverGameState.getUserAccountSettings().isCreatedNotPersistedOnServer()) {
				darkfireCommunicationService.startCommunicationThreadIfNotRunning();
			}
		}
		if (gameInputProcessor != null) {
			gameInputProcessor.notifyPauseOrResume();
		}
	}

	/**
	 * Each owner is null-checked, so this runs safely from pause or resume at any point of the
	 * life cycle.
	 */
	private void resetGraphicsResources() {
		if (darkfireCommunicationService != null) {
			if (darkfireCommunicationService.getFacesManager() != null) {
				darkfireCommunicationService.getFacesManager().resetGraphicsResources();
			}
			if (darkfireCommunicationService.getSystemImageManager() != null) {
				darkfireCommunicationService.getSystemImageManager().resetGraphicsResources();
			}
		}
		if (gameScreenPainter != null) {
			gameScreenPainter.resetGraphicsResources();
		}
	}

	@Override
	public void resize(int width, int height) {
		// Fonts are generated first because both painters receive the font service with the new
		// width and height.
		fontService.generateFonts(width, height);
		gameScreenPainter.notifyScreenResize(width, height, fontService);
		queryScreenPainter.notifyScreenResize(width, height, fontService);
	}

	/**
	 * Must be called when destroying this object.
	 */
	@Override
	public void dispose() {
		// Communication is shut down first, then painters and fonts; nulling the font service
		// makes a second dispose skip it.
		super.dispose();
		if (darkfireCommunicationService != null) {
			darkfireCommunicationService.shutdownCommunicationAndClearState();
		}
		if (gameScreenPainter != null) {
			gameScreenPainter.dispose();
		}
		if (queryScreenPainter != null) {
			queryScreenPainter.dispose();
		}
		if (fontService != null) {
			fontService.dispose();
			fontService = null;
		}
	}

}
