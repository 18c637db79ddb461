/*
 * Draws the map overlay: up to three resource bars, spell icons, a death splash image, a weight
 * bar and a board of up to three recent colored messages placed above the chat input field.
 * notifyScreenResize lays out the three bar rectangles, as a column at the right edge when the
 * layout is horizontal and otherwise as a row along the bottom. Each frame drawMainShapes
 * refreshes the cached message layouts and the weight bar height through updateGlyphLayouts, then
 * fills the shapes. drawMainSprites reads the fields that pass left behind
 * (messagesBackgroundHeight, weightBarHeight, nrofResourceBarsDisplayed), so it relies on
 * drawMainShapes having run earlier in the same frame.
 */
package com.valvobex.view.screencomponents;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FacesManager;
import com.valvobex.state.GameObject;
import com.valvobex.state.GameObjectState;
import com.valvobex.state.MapState;
import com.valvobex.state.Message;
import com.valvobex.state.MessageState;
import com.valvobex.state.PlayerAttributesState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.FontUtils;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Rect;
import com.valvobex.view.ResourceBarHelper;

import java.util.List;

public class MapViewOverlayComponent extends GameScreenComponent {

  /**
   * Translucent white, 70% alpha, filled behind the message board.
   */
  private static final Color COLOR_WHITE_TEXT_BACKGROUND = ColorUtils.parseColor("ffffff", 0.70f);
  /**
   * Ten seconds; the long literals keep the product from overflowing int, since 10,000,000,000
   * exceeds the int maximum of about 2.1 billion.
   */
  private static final long DISPLAY_TIME_IN_NANOS = 10l * 1000000000l;

  /**
   * Each bar uses a light and dark pair; the weight bar also has its own font, frame and glass
   * colors.
   */
  private static final Color COLOR_RESOURCE_BAR_MANA = ColorUtils.parseColor("00b2fc");
  private static final Color COLOR_RESOURCE_BAR_MANA_DARK = ColorUtils.parseColor("00618a");
  private static final Color COLOR_RESOURCE_BAR_BALANCE = ColorUtils.parseColor("00e400");
  private static final Color COLOR_RESOURCE_BAR_BALANCE_DARK = ColorUtils.parseColor("009200");
  private static final Color COLOR_RESOURCE_BAR_VALOR = ColorUtils.parseColor("b2a590");
  private static final Color COLOR_RESOURCE_BAR_VALOR_DARK = ColorUtils.parseColor("665b4a");
  private static final Color COLOR_RESOURCE_BAR_WEIGHT = ColorUtils.parseColor("b9b9b9");
  private static final Color COLOR_RESOURCE_BAR_WEIGHT_DARK = ColorUtils.parseColor("949494");
  private static final Color COLOR_RESOURCE_BAR_WEIGHT_FONT = ColorUtils.parseColor("404040");
  private static final Color COLOR_RESOURCE_BAR_WEIGHT_FRAME = ColorUtils.parseColor("ffffff", 0.80f);
  private static final Color COLOR_RESOURCE_BAR_WEIGHT_GLASS = ColorUtils.parseColor("ffffff", 0.60f);

  /**
   * Scratch rectangle shared by the weight bar and every spell icon; each draw overwrites it
   * before use.
   */
  private final Rect destRect;
  /**
   * Three bar slots: top to bottom in horizontal layout, left to right otherwise.
   */
  private final Rect[] resourceBarRect;
  /**
   * Parallel arrays: slot i holds the layout, text and color index of one shown message, and a
   * null text marks the slot empty.
   */
  private final GlyphLayout[] glyphLayout;
  private String[] glyphLayoutTextMessage;
  private byte[] glyphLayoutColor;
  /**
   * Summed height of the shown messages, each rounded to whole line heights; zero hides the
   * background.
   */
  private int messagesBackgroundHeight;
  private int lineStrengthPx;
  /**
   * How many bars the last drawMainShapes drew; the spell icons use it to avoid the bar column.
   */
  private int nrofResourceBarsDisplayed;
  /**
   * Zero unless the player state asks for the weight change display; it is recomputed every frame.
   */
  private int weightBarHeight;
  private final GlyphLayout glyphLayoutWeightBar;
  /**
   * Its input field state moves the messages, background and weight bar upward when the field is
   * open.
   */
  private final ChatComponent chatComponent;

  /**
   * All rectangles and layouts are built here and reused every frame; the length of 3 caps both
   * the bars and the message lines.
   */
  public MapViewOverlayComponent(ChatComponent chatComponent) {
    this.chatComponent = chatComponent;

    this.destRect = new Rect();
    this.resourceBarRect = new Rect[3];
    for (int i = 0; i < this.resourceBarRect.length; i++) {
      resourceBarRect[i] = new Rect();
    }
    this.glyphLayout = new GlyphLayout[3];
    this.glyphLayoutTextMessage = new String[glyphLayout.length];
    this.glyphLayoutColor = new byte[glyphLayout.length];
    for (int i = 0; i < glyphLayout.length; i++) {
      glyphLayout[i] = new GlyphLayout();
    }
    this.glyphLayoutWeightBar = new GlyphLayout();
  }

  @Override
  public void notifyScreenResize(int screenWidth, int screenHeight, int boundsLeft, int boundsTop, int boundsWidth, int boundsHeight) {
    super.notifyScreenResize(screenWidth, screenHeight, boundsLeft, boundsTop, boundsWidth, boundsHeight);
    // Outline width for the bars, derived from the screen size.
    this.lineStrengthPx = LineUtils.getLineStrength(screenWidth, screenHeight);

    if (isHorizontal()) {
      // Bar width is 2% of the screen width with a 10 px floor, e.g. 1280 wide gives 25.6 → 26;
      // the right padding equals that width.
      int resourceBarWidth = Math.max(Math.round(screenWidth * 0.02f), 10);
      int resourceBarLeftPadding = resourceBarWidth;
      // Gap is a tenth of a third of the height; for height 600 the gap is 20 and each bar is (600
      // - 80) / 3 → 173 tall, so the bars start at top+20, top+213 and top+406.
      int resourceBarHGap = Math.round(getComponentBounds().getHeight() / 3f * 0.1f);
      resourceBarRect[0].setXYWidthHeight(
              getComponentBounds().right - resourceBarWidth - resourceBarLeftPadding,
              getComponentBounds().top + resourceBarHGap,
              resourceBarWidth,
              Math.round((getComponentBounds().getHeight() - resourceBarHGap * 4) / 3f)
      );
      // Each later bar copies the previous one and moves down by its height plus one gap.
      resourceBarRect[1].set(resourceBarRect[0]);
      resourceBarRect[1].offset(0, resourceBarRect[0].getHeight() + resourceBarHGap);
      resourceBarRect[2].set(resourceBarRect[1]);
      resourceBarRect[2].offset(0, resourceBarRect[1].getHeight() + resourceBarHGap);
    } else {
      // Vertical layout mirrors the horizontal one along the bottom: height 2% of the screen with
      // a 12 px floor, e.g. width 720 gives gap 24 and bar width (720 - 96) / 3 = 208.
      int resourceBarHeight = Math.max(Math.round(screenHeight * 0.02f), 12);
      int resourceBarBottomPadding = resourceBarHeight;
      int resourceBarVGap = Math.round(getComponentBounds().getWidth() / 3f * 0.1f);
      resourceBarRect[0].setXYWidthHeight(
              getComponentBounds().left + resourceBarVGap,
              getComponentBounds().bottom - resourceBarHeight - resourceBarBottomPadding,
              Math.round((getComponentBounds().getWidth() - resourceBarVGap * 4) / 3f),
              resourceBarHeight);
      resourceBarRect[1].set(resourceBarRect[0]);
      resourceBarRect[1].offset(resourceBarRect[0].getWidth() + resourceBarVGap, 0);
      resourceBarRect[2].set(resourceBarRect[1]);
      resourceBarRect[2].offset(resourceBarRect[1].getWidth() + resourceBarVGap, 0);
    }
  }

  @Override
  public void drawMainShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font, AnimationTime animationTime, int inventoryFaceSize) {
    if (isActive()){
      PlayerAttributesState playerAttributesState = stateProviderService.getPlayerAttributesState();
      // Must run first: it sets messagesBackgroundHeight and weightBarHeight, which both draws
      // below read.
      updateGlyphLayouts(stateProviderService, font);
      drawMainShapesResourceBars(playerAttributesState, shapeRenderer);
      drawMainShapesMessagesBackground(shapeRenderer, font);
      // Passing no sprite batch limits this call to the bar shapes; the text is drawn in
      // drawMainSprites.
      drawWeightBar(playerAttributesState, shapeRenderer, null, font);
    }
  }

  private void drawMainShapesResourceBars(PlayerAttributesState playerAttributesState, ShapeRenderer shapeRenderer) {
    //  display resource bars or ignore and reset to zero
    this.nrofResourceBarsDisplayed = 0;
    if (playerAttributesState != null) {
      // Slots fill from 2 downward in the order mana, valor, balance, each only if its max exceeds
      // 1; with mana and balance only, mana takes slot 2, balance slot 1, and slot 0 stays empty.
      int resourceBarPosition = 2;
      if (playerAttributesState.getMaxMana() > 1) {
        ResourceBarHelper.drawResourceBars(
                playerAttributesState.getMana(),
                playerAttributesState.getMaxMana(),
                COLOR_RESOURCE_BAR_MANA,
                COLOR_RESOURCE_BAR_MANA_DARK,
                shapeRenderer,
                resourceBarRect[resourceBarPosition--],
                lineStrengthPx
        );
        nrofResourceBarsDisplayed++;
      }
      if (playerAttributesState.getMaxValor() > 1) {
        ResourceBarHelper.drawResourceBars(
                playerAttributesState.getValor(),
                playerAttributesState.getMaxValor(),
                COLOR_RESOURCE_BAR_VALOR,
                COLOR_RESOURCE_BAR_VALOR_DARK,
                shapeRenderer,
                resourceBarRect[resourceBarPosition--],
                lineStrengthPx
        );
        nrofResourceBarsDisplayed++;
      }
      if (playerAttributesState.getMaxBalance() > 1) {
        ResourceBarHelper.drawResourceBars(
                playerAttributesState.getBalance(),
                playerAttributesState.getMaxBalance(),
                COLOR_RESOURCE_BAR_BALANCE,
                COLOR_RESOURCE_BAR_BALANCE_DARK,
                shapeRenderer,
                resourceBarRect[resourceBarPosition--],
                lineStrengthPx
        );
        nrofResourceBarsDisplayed++;
      }
    }
  }

  private void drawWeightBar(PlayerAttributesState playerAttributesState, ShapeRenderer shapeRenderer, SpriteBatch spriteBatch, BitmapFont font) {
    // Skipped unless updateGlyphLayouts gave the bar a height and the max weight is positive.
    if (playerAttributesState != null && weightBarHeight > 0 && playerAttributesState.getMaxWeight() > 0) {

      // At or above the limit the bar turns red and its label changes.
      boolean collapsed = playerAttributesState.getWeight() >= playerAttributesState.getMaxWeight();

      // The bar sits just above the open input field (its bottom minus its height) or else at the
      // component bottom, spanning the full width.
      this.destRect.setXYWidthHeight(
              getComponentBounds().left,
              (chatComponent.isInputFieldOpen() ? chatComponent.getTextInputFieldBottom() - chatComponent.getTextInputFieldHeight() : getComponentBounds().bottom) - weightBarHeight,
              this.getComponentBounds().getWidth(),
              weightBarHeight);
      // Called twice per frame, once with only the shape renderer and once with only the sprite
      // batch; the rectangle is rebuilt on each call.
      if (shapeRenderer != null) {
        // Clamped so an overloaded player shows a full bar, e.g. weight 120 of 100 draws as 100.
        int weightToDisplay = Math.min(playerAttributesState.getWeight(), playerAttributesState.getMaxWeight());
        Color colorLight = collapsed ? Color.RED : COLOR_RESOURCE_BAR_WEIGHT;
        Color colorDark = collapsed ? Color.RED : COLOR_RESOURCE_BAR_WEIGHT_DARK;
        ResourceBarHelper.drawResourceBars(
                weightToDisplay,
                playerAttributesState.getMaxWeight(),
                colorLight,
                colorDark,
                shapeRenderer,
                this.destRect,
                this.lineStrengthPx,
                COLOR_RESOURCE_BAR_WEIGHT_FRAME,
                COLOR_RESOURCE_BAR_WEIGHT_GLASS);
      }
      if (spriteBatch != null) {
        // E.g. "weight 45 / 100"; replaced by a warning when collapsed.
        String weightBarTitle = "weight " + playerAttributesState.getWeight()
                + " / " + playerAttributesState.getMaxWeight();
        if (collapsed) {
          weightBarTitle = "Drop something!";
        }
        glyphLayoutWeightBar.setText(
                font,
                weightBarTitle,
                COLOR_RESOURCE_BAR_WEIGHT_FONT,
                this.destRect.getWidth(),
                Align.center,
                false);
        // FontUtils supplies the offset that places the text within the bar height.
        font.draw(
                spriteBatch,
                glyphLayoutWeightBar,
                this.destRect.left,
                this.destRect.top + FontUtils.getGlyphVerticalAlignedTop(glyphLayoutWeightBar, font, weightBarHeight)
        );
      }
    }
  }

  private void drawMainShapesMessagesBackground(ShapeRenderer shapeRenderer, BitmapFont font) {
    if (messagesBackgroundHeight > 0) {
      // Padding adds one font line height to the message height.
      int backgroundHeightPlusPadding = getMessageBackgroundHeightPlusPadding(font);
      if (chatComponent.isInputFieldOpen()) {
        // With the input field open, the background also covers the field's height.
        backgroundHeightPlusPadding += chatComponent.getTextInputFieldHeight();
      }
      shapeRenderer.setColor(COLOR_WHITE_TEXT_BACKGROUND);
      // The background's lower edge rests on the weight bar, or on the base when the weight bar
      // height is zero.
      shapeRenderer.rect(
              getComponentBounds().left,
              (chatComponent.isInputFieldOpen() ? chatComponent.getTextInputFieldBottom() : getComponentBounds().bottom) - backgroundHeightPlusPadding - weightBarHeight,
              getComponentBounds().getWidth(),
              backgroundHeightPlusPadding
      );
    }
  }

  private int getMessageBackgroundHeightPlusPadding(BitmapFont font) {
    // E.g. messages 40 px high with line height 20 give 60; with no messages the padding is
    // dropped and 0 is returned.
    return messagesBackgroundHeight > 0 ? messagesBackgroundHeight + Math.round(font.getLineHeight()) : 0;
  }

  @Override
  public void drawMainSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime, int inventoryFaceSize) {
    if (isActive()){
      // Messages are drawn last so their text lies on top of the other sprites.
      drawMainSpritesDeath(stateProviderService, spriteBatch, font);
      drawMainSpritesSpells(stateProviderService, spriteBatch, animationTime, inventoryFaceSize);
      drawWeightBar(stateProviderService.getPlayerAttributesState(), null, spriteBatch, font);
      drawMainSpritesMessages(spriteBatch, font);
    }
  }

  private void drawMainSpritesDeath(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font) {
    MapState mapState = stateProviderService.getMapState();
    if (mapState != null && mapState.isDeathSplashImageDisplayed()) {
      int messageBackgroundHeight = getMessageBackgroundHeightPlusPadding(font);
      // The death image is the largest square that fits beside the message background, centered in
      // the space left above it.
      int imageSize = Math.min(getComponentBounds().getWidth(), getComponentBounds().getHeight() - messageBackgroundHeight);
      spriteBatch.draw(
              stateProviderService.getSystemImageManager().getDeathFlashImage(),
              getComponentBounds().left + (getComponentBounds().getWidth() - imageSize) * 0.5f,
              getComponentBounds().top + (getComponentBounds().getHeight() - messageBackgroundHeight - imageSize) * 0.5f,
              imageSize,
              imageSize
      );
    }
  }

  private void drawMainSpritesSpells(ServerGameState stateProviderService, SpriteBatch spriteBatch, AnimationTime animationTime, int inventoryFaceSize) {
    GameObjectState gameObjectState = stateProviderService.getGameObjectState();
    if (gameObjectState != null) {
      List<GameObject> spellObjectList = gameObjectState.getSpells();
      if (spellObjectList != null) {
        // For face size 48, icons are round(31.68) = 32 px with round(7.92) = 8 px padding.
        int spellIconSize = Math.round(inventoryFaceSize * 0.66f);
        int paddingSpellIcons = Math.round(inventoryFaceSize * 0.5f * 0.33f);
        int paddingSpellIconsResourceBars = 0;
        // Only in horizontal layout with all three bars is slot 0, the top bar, in use, and only
        // then could it overlap the top-row icons; the offset then is the bar width plus its right
        // padding.
        if (isHorizontal() && nrofResourceBarsDisplayed == 3) {
          paddingSpellIconsResourceBars = getComponentBounds().right - resourceBarRect[0].left;
        }
        // Counts only drawn icons, so spells without a face leave no gap.
        int i = 0;
        // The copy snapshots the tint so the finally block restores it even if a draw throws.
        Color oldColor = spriteBatch.getColor().cpy();
        try {
          // Icons are drawn at 75% opacity.
          spriteBatch.setColor(1f, 1f, 1f, 0.75f);
          for (GameObject gameObject : spellObjectList) {
            int faceId = gameObject.getFace();
            if (faceId > 0) {
              // Icons run right to left: with right edge 1000, size 32 and padding 8, the first is
              // at x 960 and the second at 920.
              destRect.setXYWidthHeight(
                      getComponentBounds().right - ((spellIconSize + paddingSpellIcons) * (i + 1))
                              - paddingSpellIconsResourceBars,
                      getComponentBounds().top + paddingSpellIcons,
                      spellIconSize, spellIconSize
              );
              stateProviderService.getFacesManager().drawFaceImage(spriteBatch, faceId, destRect, animationTime);
              i++;
            }
          }
        } finally {
          spriteBatch.setColor(oldColor);
        }
      }
    }
  }

  private void drawMainSpritesMessages(SpriteBatch spriteBatch, BitmapFont font) {
    // One space width of left padding; the wrap width subtracts it on both sides.
    int textPaddingLeft = Math.round(font.getSpaceXadvance());
    // The base starts half a line above the bottom, above the weight bar, or above the input field
    // when it is open.
    int lineOriginY = Math.round(getComponentBounds().bottom - font.getLineHeight() * 0.5f) - weightBarHeight;
    if (chatComponent.isInputFieldOpen()) {
      lineOriginY = Math.round(chatComponent.getTextInputFieldBottom() - font.getLineHeight() * 0.5f) - chatComponent.getTextInputFieldHeight() - weightBarHeight;
    }
    for (int i = 0; i < this.glyphLayout.length; i++) {
      String text = glyphLayoutTextMessage[i];
      // Drawing stops at the first empty slot.
      if (text == null || text.length() <= 0) break;
      // Re-laid out with the stored color index so each slot keeps its own color.
      this.glyphLayout[i].setText(
              font,
              text,
              ColorUtils.getTextColorByIndex(glyphLayoutColor[i]),
              getComponentBounds().getWidth() - textPaddingLeft * 2,
              Align.left,
              true
      );
      // Each message moves the origin up by its rounded height, so slot 0 lands lowest and later
      // slots stack above it; height 57 at line height 20 rounds to 3 lines, which is 60 px.
      lineOriginY -= Math.round(this.glyphLayout[i].height / font.getLineHeight()) * font.getLineHeight();
      font.draw(
              spriteBatch,
              this.glyphLayout[i],
              getComponentBounds().left + textPaddingLeft,
              lineOriginY
      );
    }
  }

  private void updateGlyphLayouts(ServerGameState stateProviderService, BitmapFont font) {
    // Reset every frame; it is set again only if the player state asks for it.
    this.weightBarHeight = 0;
    if (isActive()) {
      //  update message board
      this.messagesBackgroundHeight = 0;
      MessageState messageState = stateProviderService.getMessageState();
      if (messageState != null) {
        int glyphIndex = 0;
        // Walks the messages in state order and fills at most three slots.
        for (int i = 0; i < messageState.getNrofMessages(); i++) {

          Message message = messageState.getMessage(i);
          // Filtered colors do not use a slot; a null message goes on with null text and clears
          // its slot.
          if (message != null && !isTextColorDisplayed(message.getColor())) continue; //  ignore colors that are not displayed at all
          String text = message == null ? null : message.getText();

          //  support message times
          if (message != null && TimeUtils.timeSinceNanos(message.getNanoTime()) > DISPLAY_TIME_IN_NANOS) {
            text = null; //  message timed out
          }

          //  avoid flickering by not updating text content of the message board if not necessary
          if (glyphIndex > 0 && text != null && text.equals(this.glyphLayoutTextMessage[glyphIndex - 1])) continue;    //  avoid repetition of the previous message
          // Only changed text is laid out again; here the message is non-null because its text is.
          if (text != null && text.length() > 0 && !text.equals(this.glyphLayoutTextMessage[glyphIndex])) {
            int textPaddingLeft = Math.round(font.getSpaceXadvance());
            glyphLayoutTextMessage[glyphIndex] = text;
            glyphLayoutColor[glyphIndex] = message.getColor();
            this.glyphLayout[glyphIndex].setText(
                    font,
                    text,
                    ColorUtils.getTextColorByIndex(message.getColor()),
                    getComponentBounds().getWidth() - textPaddingLeft * 2,
                    Align.left,
                    true
            );
          } else if (text == null || text.length() == 0) {
            glyphLayoutTextMessage[glyphIndex] = null;
            this.glyphLayout[glyphIndex].reset();
          }
          // Summed with the same whole-line rounding that drawMainSpritesMessages uses to place
          // lines.
          if (glyphLayoutTextMessage[glyphIndex] != null) {
            messagesBackgroundHeight += Math.round(this.glyphLayout[glyphIndex].height / font.getLineHeight()) * font.getLineHeight();
          }
          glyphIndex++;
          // Stops once all three slots are used.
          if (glyphIndex >= this.glyphLayout.length) break; //  avoid too many messages on the screen
        }

        //  clean up unused array elements
        for (int i = glyphIndex; i < this.glyphLayout.length; i++) {
          glyphLayoutTextMessage[i] = null;
          this.glyphLayout[i].reset();
        }
      }

      PlayerAttributesState playerAttributesState = stateProviderService.getPlayerAttributesState();
      if (playerAttributesState != null && playerAttributesState.isWeightChangeDisplayed()) {
        // E.g. line height 20 gives a 28 px weight bar.
        weightBarHeight = Math.round(font.getLineHeight() * 1.4f);
      }
    }
  }

  private boolean isTextColorDisplayed(byte colorIndex) {
    // Messages with color index 2 never reach the board.
    return colorIndex != 2; //  do not display messages with color index 2
  }

  @Override
  public boolean isActive() {
    // Zero-size bounds deactivate the overlay, which also skips the per-frame layout updates.
    return super.isActive() && getComponentBounds().getWidth() > 0 && getComponentBounds().getHeight() > 0;
  }

  @Override
  public void preloadFaceImages(ServerGameState stateProviderService, FacesManager facesManager, AnimationTime animationTime) {
    GameObjectState gameObjectState = stateProviderService.getGameObjectState();
    if (gameObjectState == null || !isActive()) return;
    List<GameObject> itemList = gameObjectState.getSpells();
    if (itemList != null) {
      for (GameObject object : itemList) {
        // Loads each spell's face ahead of time so drawMainSpritesSpells finds it ready.
        facesManager.loadImageIfMissing(object.getFace(), animationTime);
      }
    }
  }

}
