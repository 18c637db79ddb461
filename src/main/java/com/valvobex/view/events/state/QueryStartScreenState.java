/*
 * Holds the two fixed start screen buttons, whose registration only copies bounds into them.
 * Hit-testing checks Start before login-existing, and pressing a button either starts the
 * connection or switches the query state to the existing-account login query.
 */
package com.valvobex.view.events.state;

import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.ServerGameState;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.QueryState;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QueryButton;

public class QueryStartScreenState {
	private static final Logger LOG = LoggerFactory.getLogger (QueryStartScreenState.class);
	
	private final QueryButtonImpl queryButtonStart;
	private final QueryButtonImpl queryButtonLoginExisting;
	
	public QueryStartScreenState() {
		queryButtonStart = new QueryButtonImpl(StartScreenButtonType.START);
		queryButtonLoginExisting = new QueryButtonImpl(StartScreenButtonType.LOGIN_EXISTING);
	}
	
	public void registerButtonStart(final Rect buttonBounds) {
		queryButtonStart.buttonBounds.set(buttonBounds);
	}
	
	public void registerButtonLoginExisting(final Rect buttonBounds) {
		queryButtonLoginExisting.buttonBounds.set(buttonBounds);
	}
	
	/**
	 * Start is tested first, so it wins where the two bounds overlap; null means neither was hit.
	 */
	public QueryButton getButtonAtCoordinate(final int x, final int y) {
		if (queryButtonStart.buttonBounds.isPointInside(x, y)) {
			return queryButtonStart;
		} else if (queryButtonLoginExisting.buttonBounds.isPointInside(x, y)) {
			return queryButtonLoginExisting;
		}
		return null;
	}
	
	private static enum StartScreenButtonType {
		START, LOGIN_EXISTING
	}
	
	public static class QueryButtonImpl implements QueryButton {
		private final StartScreenButtonType buttonType;
		private Rect buttonBounds;
		
		private QueryButtonImpl(final StartScreenButtonType buttonType) {
			this.buttonType = buttonType;
			this.buttonBounds = new Rect();
		}
		
		@Override
		public Rect getButtonBounds() {
			return buttonBounds;
		}

		@Override
		public void executeButton(final DarkfireCommunicationService communicationService) {
			if (StartScreenButtonType.START == buttonType) {
				LOG.info("Start button pressed - connecting to server.");
				communicationService.startCommunicationThreadIfNotRunning();
			} else if (StartScreenButtonType.LOGIN_EXISTING == buttonType) {
				LOG.info("Login-existing-account button pressed.");
				// With no game state or query state the press only logs; otherwise any current
				// query is marked answered before the account id and password query starts.
				ServerGameState serverGameState = communicationService.getServerGameState();
				if (serverGameState != null) {
					QueryState queryState = serverGameState.getQueryState();
					if (queryState != null) {
						// Current query (if any) will not send reply.
						queryState.notifyReplySent();
						// Query for account id and password.
						queryState.startQueryLoginExistingAccount();
					}
				}
			}
		}
	}
}
