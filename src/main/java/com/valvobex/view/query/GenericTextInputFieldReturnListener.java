/*
 * Defines the callback a text field invokes on Enter, passing its current text and a service for
 * sending commands.
 */
package com.valvobex.view.query;

import com.valvobex.communication.DarkfireCommunicationService;

public interface GenericTextInputFieldReturnListener {

    void notifyReturnEvent(DarkfireCommunicationService communicationService, String input);

}
