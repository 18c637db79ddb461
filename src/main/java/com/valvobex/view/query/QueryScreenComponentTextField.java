package com.valvobex.view.query;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.CommandUtils;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.UserAccountSettings;
import com.valvobex.utils.ColorUtils;

/**
 * Screen component for the rendering of the empty text field. This data here is shown
 * when the users are queried to select a character, when they enter the account
 * password and when they create a character.
 */
public class QueryScreenComponentTextField extends QueryScreenComponent implements TextInputProvider {

    public static final Logger LOG = LoggerFactory.getLogger(QueryScreenComponentTextField.class);

    // Handles the user input and the rendering of the field.
    private final GenericTextInputField genericTextInputField;

    /**
     * The inner listener reads the current queryType when Return is pressed, not the type at
     * construction.
     */
    private final QueryScreenComponentTextFieldReturnListener returnListener;

    /* The type of the server query for which we currently show the empty field. */
    private QueryTypeId queryType;

    private final GlyphLayout errorGlyphLayout;

    /** A validation error to be shown to the user. */
    private String validationError;

    public QueryScreenComponentTextField() {
        super();
        errorGlyphLayout = new GlyphLayout();
        genericTextInputField = new GenericTextInputField();
        returnListener = new QueryScreenComponentTextFieldReturnListener();
        genericTextInputField.registerReturnListener(returnListener);
    }

    /**
     * Initialization.
     * @param pMaxInputLength The maximum number of characters which may be typed in this field.
     */
    public void init(QueryTypeId pQueryType, int pDialogWidth, int pMaxInputLength, BitmapFont font) {
        queryType = pQueryType;
        height = Math.round(font.getLineHeight() * 2.0f);
        // Leaves two spaces beyond the maximum input, capped at the dialog width. A space of 8 and
        // 16 characters give 144.
        width = Math.min(pDialogWidth, Math.round(font.getSpaceXadvance() * (pMaxInputLength + 2)));

        // The error layout is only rebuilt here. A new validation error shows as text after the
        // next init, but the red frame shows at once.
        if(validationError != null) {
            // Wraps at the full screen width because the error is centred across the screen, not
            // within the field.
            final int errorTextWidth = Gdx.graphics.getWidth();
        	errorGlyphLayout.setText(font, validationError, Color.RED, errorTextWidth, Align.left, true);
        }else {
        	// Clears any layout left from an earlier error.
        	errorGlyphLayout.reset();
        }
        genericTextInputField.init(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight(), pMaxInputLength, font);
    }

    @Override
    public void drawBackgroundShapes(ServerGameState pServerGameState, ShapeRenderer shapeRenderer, BitmapFont font) {
    	final Color frameColor;
    	if(validationError != null) {
    		frameColor = Color.RED;
    	}else {
    		frameColor = ColorUtils.COLOR_CLICKABLE_FG_DARK;
    	}
    	genericTextInputField.drawBackgroundShapes(shapeRenderer, font, frameColor);
    }

    @Override
	public void drawTextAndSprites(ServerGameState pServerGameState, SpriteBatch batch, BitmapFont font, AnimationTime animationTime) {
    	genericTextInputField.drawTextAndSprites(batch, font, animationTime);

    	if(validationError != null) {
            // Horizontally centred on the screen, e.g. (800 - 300) / 2 = 250.
            float errorTextLeftScr = (Gdx.graphics.getWidth() - errorGlyphLayout.width) * 0.5f;
            font.draw(batch, errorGlyphLayout, errorTextLeftScr, bounds.bottom + Math.round(errorGlyphLayout.height * 0.5f));
        }
    }

    public void notifyKeyDown(int keycode, DarkfireCommunicationService communicationService) {
        genericTextInputField.notifyKeyDown(keycode, communicationService);
    }

    public void notifyKeyTyped(char character, DarkfireCommunicationService communicationService) {
        // Other query types pass every character through unchanged.
        if(QueryTypeId.CREATE_CHAR_NAME == queryType){
            // Player names are always small caps
            if(Character.isUpperCase(character)){
                character = Character.toLowerCase(character);
            }

            // Numbers and punctuation are not allowed in character names
            if(!Character.isAlphabetic(character)) return;
        }

        genericTextInputField.notifyKeyTyped(character);
    }

    public boolean isPointInTouchRange(int xScr, int yScr) {
        return bounds.isPointInside(xScr, yScr);
    }

    /**
     * Clears the state of this field.
     */
    public void notifyQueryInactive() {
    	// With queryType null, typed characters are no longer filtered and Return sends nothing.
    	genericTextInputField.clearState();
        queryType = null;
        validationError = null;
    }

    public void setListenForEvents(boolean pListenForEvents) {
        genericTextInputField.setListenForEvents(pListenForEvents);
    }

    public boolean isListenForEvents() {
        return genericTextInputField.isListenForEvents();
    }

    /**
     * @return The text which has been typed in this field.
     */
    @Override
    public String getTextInput() {
        return genericTextInputField.getInput();
    }
    
    public boolean isTextInputEmpty() {
    	final String input = genericTextInputField.getInput();
    	// Null and empty input both count as empty.
    	return input == null || input.length() == 0;
    }

    public void setTextInput(String pInput) {
    	genericTextInputField.setInput(pInput);
    }

    public void setValidationError(String pValidationError) {
        validationError = pValidationError;
    }

    /**
     * Stores the new password in the account settings and enqueues a new login command.
     * @param communicationService Communication service.
     * @param newPassword The new password.
     */
    public static void updatePasswordAndRetryLogin(DarkfireCommunicationService communicationService,  String newPassword) {
        // Without account settings, nothing is stored and no login is sent.
        UserAccountSettings userAccountSettings = communicationService.getServerGameState().getUserAccountSettings();
        if(userAccountSettings != null){
            // The password is written before the command is built, so it stays stored even if
            // building the command fails below.
            userAccountSettings.updatePasswordAndWriteFile(newPassword);
            final byte [] digest = communicationService.getFacesManager().getFacesChecksum();
            try{
                final CommandToServer loginCmdToServer = userAccountSettings.createLoginAccountCommand(digest);
                communicationService.enqueueCommandToSend(loginCmdToServer);
            }catch(Exception ex){
                LOG.error("Failed to create login account command: {}", ex.getMessage(), ex);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /// Inner class QueryScreenComponentTextFieldReturnListener /////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    private class QueryScreenComponentTextFieldReturnListener implements GenericTextInputFieldReturnListener {

        @Override
        public void notifyReturnEvent(DarkfireCommunicationService communicationService, String input) {
            sendQueryReplyCommand(communicationService, input);
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        /// Private methods //////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Handles the Return key being pushed during an empty text query. Enqueues response
         * commands for the server.
         */
        private void sendQueryReplyCommand(DarkfireCommunicationService communicationService, String input) {
            // Login: Send the user name
            if(QueryTypeId.LOGIN == queryType){
                final String userName = input;
                // Send the reply without explicit terms acceptance.
                final CommandToServer commandToServer = CommandUtils.createReplyLoginCommand(userName, false);
                communicationService.enqueueCommandToSend(commandToServer);

            // Password: Send the password and try to login again
            }else if(QueryTypeId.WRONG_PWD == queryType) {
                final String newPassword = input;
                QueryScreenComponentTextField.updatePasswordAndRetryLogin(communicationService, newPassword);
                // The query is closed straight after the retry, even when no login command could
                // be enqueued.
                communicationService.forceCloseQuery();
            }else if(QueryTypeId.TEXT_INPUT_ONLY == queryType) {
            	// Any other query type ignores Return.
            	CommandToServerBuilder builder = null;
            	try {
                    // The builder is closed in finally even if writing or enqueuing throws. The
                    // null check covers a failing constructor.
                    builder = new CommandToServerBuilder(CommandToServerId.REPLY, 20);
                    builder.writeString(input, false);
                    communicationService.enqueueCommandToSend(builder.build());
            	}finally {
					if (builder != null) {
						builder.close();
					}
				}
            }
        }
    }
}
