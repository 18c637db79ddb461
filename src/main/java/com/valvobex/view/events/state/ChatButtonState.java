package com.valvobex.view.events.state;

import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.ChatButtonType;
import com.valvobex.view.events.ChatTextInputReturnListener;
import com.valvobex.view.events.ChatToggleController;
import com.valvobex.view.screencomponents.ChatComponent;

/**
 * A state for a series of chat buttons, as well as the close box for the chat window.
 */
public class ChatButtonState extends AbstractClickableAreaState<ChatButtonState.ChatButtonAction> {
	
	/**
	 * Implementation specific options for each of the possible buttons in the
	 * chat window.
	 */
	public static class ChatButtonAction {
		/**
		 * This is null for every pooled entry and set only for the close box. That is how
		 * executeAction tells the close box apart.
		 */
		private final ChatToggleController chatToggleController;
		private final Rect buttonBounds;
		private ChatComponent chatComponent;
		private ChatButtonType chatButtonType;
		
		/**
		 * This is the public no-argument constructor required by the reflective pool construction
		 * in the superclass.
		 */
		public ChatButtonAction() {
			this(null);
		}
		
		/**
		 * Constructs the ChatButtonAction for the close box on the ChatComponent.
		 * This button should close the ChatComponent after being pressed.
		 * @param chatToggleController The controller from which to request the toggling
		 * of the ChatComponent. The ChatComponent should implement this functionality
		 * @see ChatComponent
		 */
		private ChatButtonAction(ChatToggleController chatToggleController) {
			this.chatToggleController = chatToggleController;
			this.buttonBounds = new Rect();
		}

		/**
		 * This method is called when the button has been pressed. It will execute
		 * the associated action. If it is the close box button, it will close the window,
		 * otherwise it will open the text input for the corresponding chat button
		 * action. Chat text input buttons will send a chat message. 
		 * @param darkfireCommunicationService The communication service that can send
		 * out the chat message command.
		 * @see ChatComponent
		 * @see ChatTextInputReturnListener
		 */
		public void executeAction(DarkfireCommunicationService darkfireCommunicationService ) {
			// The close box is checked first. Any other button type, or an entry without a chat
			// component, does nothing.
			if (chatToggleController!=null) {
				this.chatToggleController.notifyToggleChat();
			}else if (this.chatComponent!=null
					&& (chatButtonType==ChatButtonType.OPEN_SAY || chatButtonType==ChatButtonType.OPEN_SHOUT)) {
				this.chatComponent.openTextInput(this.chatButtonType);
			}else if (this.chatComponent!=null
					&& (chatButtonType==ChatButtonType.SUBMIT_SAY || chatButtonType==ChatButtonType.SUBMIT_SHOUT)) {
				String input = this.chatComponent.getInput();
				ChatTextInputReturnListener.executeChatSubmit(darkfireCommunicationService, input, chatButtonType, this.chatComponent);
			}
		}
		
		/**
		 * Returns true when this button is a chat button to submit the text input.
		 * If so, the return button of the text input window should be displayed additionally.
		 * @return True when this button is a chat submit button.
		 */
		public boolean isChatSubmit() {
			return this.chatButtonType==ChatButtonType.SUBMIT_SAY || this.chatButtonType==ChatButtonType.SUBMIT_SHOUT;
		}
	}
	
	public static final Logger LOG = LoggerFactory.getLogger(ChatButtonState.class);
	private final ChatButtonAction closeBoxOption;
	private final ChatComponent chatComponent;

	/**
	 * Constructs the chat state, enabling the buttons.
	 * @param chatToggleController Controller from which to request the ChatComponent to be toggled.
	 * @see ChatComponent
	 */
	public ChatButtonState(ChatToggleController chatToggleController, ChatComponent questLogComponent) {
		// Each round of registration holds at most four chat buttons, not counting the close box.
		super(ChatButtonAction.class,4);
		this.closeBoxOption=new ChatButtonAction(chatToggleController);
		this.chatComponent=questLogComponent;
		
	}

	/**
	 * Adds a new chat button to the list. Will do nothing if the maximum number
	 * of buttons is exceeded. Otherwise it will set ChatButtonAction values properly and register
	 * the button specific information.
	 * @param chatButtonType Button type for the button to register.
	 * @param menuEntryBounds Graphical bounds of the button to register.
	 * @see ChatButtonAction
	 */
	public void registerChatButton(ChatButtonType chatButtonType, Rect menuEntryBounds) {
		ChatButtonAction entry = addNewEntry();
		if (entry!=null) {
			entry.chatButtonType=chatButtonType;
			entry.chatComponent=chatComponent;
			entry.buttonBounds.set(menuEntryBounds);
		}else {
			// Logs the count the rejected button would have had.
			LOG.error("Too many chat buttons: {}",getNrofEntries()+1);
		}
	}
	
	/**
	 * Adds the close box button of the chat window to the set. In contrast to the
	 * other input options, there should be at maximum one close box per component.
	 * @param closeBoxBounds Bounds of the close box button
	 */
	public void registerCloseBox(Rect closeBoxBounds) {
		// The close box lives outside the pool, so the inherited clear() leaves these bounds as
		// they are.
		this.closeBoxOption.buttonBounds.set(closeBoxBounds);
	}

	/**
	 * This method finds the chat button at the position given and
	 * returns the appropriate ChatButtonAction it is registered to.
	 * @param x the position on the screen where the click occurred.
	 * @param y the position on the screen where the click occurred.
	 * @return The ChatButtonAction for the button found, if any, null otherwise.
	 */
	public ChatButtonAction getActionAtCoordinate(int x, int y) {
		// The close box is tested before the registered buttons, so it wins where bounds overlap.
		if (this.closeBoxOption.buttonBounds.isPointInside(x, y)) {
			return this.closeBoxOption;
		}
		for (int i=0;i<getNrofEntries();i++) {
			// Where bounds overlap, the earliest registered button wins.
			if (getEntry(i).buttonBounds.isPointInside(x, y)) {
				return getEntry(i);
			}
		}
		return null;
	}
	
	
}
