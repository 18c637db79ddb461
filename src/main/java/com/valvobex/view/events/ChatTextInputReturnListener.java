/*
 * Turns text returned from the chat input into a server command. The button type is set on the
 * listener before the return event; on return, the static submit routine trims the text, picks
 * shout or say from that type, enqueues the command and closes the chat input.
 */
package com.valvobex.view.events;

import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandUtils;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.view.query.GenericTextInputFieldReturnListener;
import com.valvobex.view.screencomponents.ChatComponent;

public class ChatTextInputReturnListener implements GenericTextInputFieldReturnListener {

	private ChatComponent chatComponent;
	
	private ChatButtonType chatButtonType;
	
	public ChatTextInputReturnListener(ChatComponent chatComponent) {
		this.chatComponent = chatComponent;
	}
	
	/**
	 * Must be set before the return event arrives; while it is unset, the type is null and a
	 * non-shout command is sent.
	 */
	public void setChatButtonType(ChatButtonType chatButtonType) {
		this.chatButtonType = chatButtonType;
	}

	@Override
	public void notifyReturnEvent(DarkfireCommunicationService communicationService, String input) {
		executeChatSubmit(communicationService, input, chatButtonType, chatComponent);
	}

	public static void executeChatSubmit(DarkfireCommunicationService communicationService, String input, ChatButtonType chatButtonType, ChatComponent chatComponent) {
		// Null or empty input skips sending; whitespace-only input fails the second check after
		// trimming, e.g. "  " trims to length 0.
		if (input != null && input.length() > 0) {
			input = input.trim();

			if (input.length() > 0) { 
				
				boolean doShout = chatButtonType == ChatButtonType.OPEN_SHOUT || chatButtonType == ChatButtonType.SUBMIT_SHOUT;
				
				CommandToServer commandToServer = CommandUtils.createUserCommand(input, doShout);
				communicationService.enqueueCommandToSend(commandToServer);
			}
		} 

		// regardless of having any input and being able to send it: always close the chat input window 
		chatComponent.closeTextInput();
	}

}
