/*
 * Lazily loads two UI textures, system_icons.png and system_white.png, and cuts them into fixed
 * pixel regions for faces, buttons, dialog and stat icons, attack types, quest log tiles,
 * numerals, skill runes and a death flash image. Every getter first calls initTexturesIfNecessary,
 * so the first access creates the textures and all regions in one pass. clear and
 * resetGraphicsResources dispose the textures and null textureIcons, so the next getter loads
 * everything again. Indexed getters return null for out-of-range arguments instead of throwing.
 */
package com.valvobex.faces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class SystemImageManager {
	private static final String IMAGE_SYSTEM_ICONS = "system_icons.png";
	private static final String IMAGE_SYSTEM_WHITE = "system_white.png";

	/**
	 * Sizes attackTypeIcon; the init loop lays the 20 cells out 12 per row, so they take two rows.
	 */
	private static final int ATTACK_TYPE_NUMBER = 20;
	
	/**
	 * 64 px icon width plus a 2 px gap, the same step as the icon columns at x = 2, 68, 134, and
	 * so on; the init code uses it to place the quest log tiles.
	 */
	public static final int BIG_ICON_DISTX = 66;
	
	/**
	 * Together with MAX_SKILL_RUNE_TYPES, this sets the skillRuneIcon grid size and the upper
	 * bound of the 1-based arguments checked in getSkillRuneIcon.
	 */
	public static final int MAX_SKILL_RUNE_LEVELS = 6;
	public static final int MAX_SKILL_RUNE_TYPES = 4;
	
	/**
	 * A null value in this field or in textureWhite is what makes initTexturesIfNecessary rebuild
	 * everything.
	 */
	private Texture textureIcons;
	private Texture textureWhite;
	
	private TextureRegion faceLoading;
	private TextureRegion faceIconUnpaid;
	private TextureRegion faceIconEquipped;
	
	private TextureRegion closeButtonUp;
	private TextureRegion dialogSpeechBubble;
	
	private TextureRegion dialogQuestStartIcon;
	private TextureRegion dialogQuestCompleteIcon;
	
	private TextureRegion inventoryButton;
	private TextureRegion saySubmitButtonUp;
	private TextureRegion shoutSubmitButtonUp;
	private TextureRegion deathFlashImage;
	
	private TextureRegion menuButtonClose;
	private TextureRegion menuButtonCloseRed;
	private TextureRegion menuButtonDots;
	private TextureRegion menuButtonDesktop;
	private TextureRegion menuButtonStats;
	private TextureRegion menuButtonQuest;
	private TextureRegion menuButtonInventory;
	private TextureRegion menuButtonChat;
	private TextureRegion menuButtonSay;
	private TextureRegion menuButtonShout;
	
	private TextureRegion statIconVitality;
	private TextureRegion statIconCombatMastery;
	private TextureRegion statIconMagicPotential;
	private TextureRegion statIconSpiritualPower;
	private TextureRegion statIconIntellect;
	
	private TextureRegion[] attackTypeIcon = new TextureRegion[ATTACK_TYPE_NUMBER];

	private TextureRegion[] questLogBookTile = new TextureRegion[9];

	private TextureRegion[] iconNumeral = new TextureRegion[12];

	/**
	 * Indexed as [level - 1][type - 1], filled from the white texture.
	 */
	private TextureRegion[][] skillRuneIcon = new TextureRegion[MAX_SKILL_RUNE_LEVELS][MAX_SKILL_RUNE_TYPES];
	
	
	/**
	 * Only the Texture objects own GPU memory, so they are the only things disposed. Nulling
	 * textureIcons alone is enough to force a full reload on the next getter call. Regions handed
	 * out before this call still point at the disposed textures, so callers must fetch them again
	 * through the getters.
	 */
	public void clear() {
		if (textureIcons != null) {
			textureIcons.dispose();
			textureIcons = null;
			faceLoading = null;
			faceIconUnpaid = null;
			faceIconEquipped = null;
			menuButtonClose = null;
			menuButtonCloseRed = null;
			menuButtonDots = null;
			menuButtonDesktop = null;
			menuButtonStats = null;
			menuButtonQuest = null;
			menuButtonInventory = null;
			menuButtonChat = null;
			menuButtonSay = null;
			menuButtonShout = null;
		}
		if (textureWhite != null) {
			textureWhite.dispose();
			textureWhite = null;
		}
	}
	
	/**
	 * Has the same effect as clear; the textures are recreated lazily on the next getter call.
	 */
	public void resetGraphicsResources() {
		clear();
	}
	
	public TextureRegion getFaceLoading() {
		initTexturesIfNecessary();
		return faceLoading;
	}
	
	public TextureRegion getFaceIconUnpaid() {
		initTexturesIfNecessary();
		return faceIconUnpaid;
	}
	
	public TextureRegion getFaceIconEquipped() {
		initTexturesIfNecessary();
		return faceIconEquipped;
	}
	
	public TextureRegion getCloseButtonUp() {
		initTexturesIfNecessary();
		return closeButtonUp;
	}
	
	public TextureRegion getDialogSpeechBubble() {
		initTexturesIfNecessary();
		return dialogSpeechBubble;
	}
	
	public TextureRegion getDialogQuestStartIcon() {
		initTexturesIfNecessary();
		return dialogQuestStartIcon;
	}
	
	public TextureRegion getDialogQuestCompleteIcon() {
		initTexturesIfNecessary();
		return dialogQuestCompleteIcon;
	}
	
	public TextureRegion getInventoryButton() {
		initTexturesIfNecessary();
		return inventoryButton;
	}
	
	public TextureRegion getMenuButtonClose() {
		initTexturesIfNecessary();
		return menuButtonClose;
	}
	
	public TextureRegion getMenuButtonCloseRed() {
		initTexturesIfNecessary();
		return menuButtonCloseRed;
	}
	
	public TextureRegion getMenuButtonDots() {
		initTexturesIfNecessary();
		return menuButtonDots;
	}
	
	public TextureRegion getMenuButtonDesktop() {
		initTexturesIfNecessary();
		return menuButtonDesktop;
	}
	
	public TextureRegion getMenuButtonStats() {
		initTexturesIfNecessary();
		return menuButtonStats;
	}
	
	public TextureRegion getMenuButtonQuest() {
		initTexturesIfNecessary();
		return menuButtonQuest;
	}
	
	public TextureRegion getMenuButtonInventory() {
		initTexturesIfNecessary();
		return menuButtonInventory;
	}
	
	public TextureRegion getMenuButtonSay() {
		initTexturesIfNecessary();
		return menuButtonSay;
	}
	
	public TextureRegion getMenuButtonShout() {
		initTexturesIfNecessary();
		return menuButtonShout;
	}
	
	public TextureRegion getMenuButtonChat() {
		initTexturesIfNecessary();
		return menuButtonChat;
	}
	
	public TextureRegion getStatIconVitality() {
		initTexturesIfNecessary();
		return statIconVitality;
	}
	
	public TextureRegion getStatIconCombatMastery() {
		initTexturesIfNecessary();
		return statIconCombatMastery;
	}

	public TextureRegion getStatIconMagicPotential() {
		initTexturesIfNecessary();
		return statIconMagicPotential;
	}

	public TextureRegion getStatIconSpiritualPower() {
		initTexturesIfNecessary();
		return statIconSpiritualPower;
	}

	public TextureRegion getStatIconIntellect() {
		initTexturesIfNecessary();
		return statIconIntellect;
	}

	/**
	 * Takes a 1-based index: attackType 1 maps to slot 0 and 20 maps to slot 19, while 0 or 21
	 * returns null.
	 */
	public TextureRegion getAttackTypeIcon(int attackType) {
		initTexturesIfNecessary();
		if ((attackType > 0) && (attackType <= attackTypeIcon.length)) {
			return attackTypeIcon[attackType - 1];
		}
		return null;
	}
	
	/**
	 * Takes a 0-based index from 0 to 8. Slots 0 to 6 come from one icon row and slots 7 and 8
	 * come from elsewhere (see init).
	 */
	public TextureRegion getQuestLogBookTile(int index) {
		initTexturesIfNecessary();
		if ((index >= 0) && (index < questLogBookTile.length)) {
			return questLogBookTile[index];
		}
		return null;
	}
	
	/**
	 * Takes a 0-based index from 0 to 11. The regions come from the white texture, not the icon
	 * texture.
	 */
	public TextureRegion getIconNumeral(int index) {
		initTexturesIfNecessary();
		if ((index >= 0) && (index < iconNumeral.length)) {
			return iconNumeral[index];
		}
		return null;
	}

	public TextureRegion getSaySubmitButtonUp() {
		initTexturesIfNecessary();
		return saySubmitButtonUp;
	}
	
	public TextureRegion getShoutSubmitButtonUp() {
		initTexturesIfNecessary();
		return shoutSubmitButtonUp;
	}
	
	public TextureRegion getDeathFlashImage() {
		initTexturesIfNecessary();
		return deathFlashImage;
	}
	
	/**
	 * Both arguments are 1-based. For example, level 6 and type 4 read skillRuneIcon[5][3], while
	 * a 0 in either argument returns null.
	 */
	public TextureRegion getSkillRuneIcon(int runeLevel, int runeType) {
		initTexturesIfNecessary();
		if ((runeLevel > 0) && (runeLevel <= MAX_SKILL_RUNE_LEVELS) && (runeType > 0) && (runeType <= MAX_SKILL_RUNE_TYPES)) {
			return skillRuneIcon[runeLevel - 1][runeType - 1];
		}
		return null;
	}
	

	/**
	 * The check uses OR, so a missing texture of either kind recreates both and cuts every region
	 * again. The new Texture objects use linear filtering for minification and magnification.
	 */
	private void initTexturesIfNecessary() {
		if ((textureIcons == null) || (textureWhite == null)) {
			textureIcons = new Texture(Gdx.files.internal(IMAGE_SYSTEM_ICONS));
			textureIcons.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			
			textureWhite = new Texture(Gdx.files.internal(IMAGE_SYSTEM_WHITE));
			textureWhite.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			
			// Each call passes pixel x, y, width and height within system_icons.png.
			faceLoading = getIconRegionInNormalCoordinates(0, 32, 32, 32);
			faceIconUnpaid = getIconRegionInNormalCoordinates(161, 35, 16, 16);
			faceIconEquipped = getIconRegionInNormalCoordinates(178, 35, 16, 16);
			
			// The 64 px tiles sit on rows y = 173, 241, 309, 377 and 445, each 68 px apart, with
			// columns stepping 66 px from x = 2.
			closeButtonUp = getIconRegionInNormalCoordinates(2, 173, 64, 64);
			
			dialogQuestStartIcon = getIconRegionInNormalCoordinates(68, 173, 64, 64);
			dialogQuestCompleteIcon = getIconRegionInNormalCoordinates(134, 173, 64, 64);
			
			inventoryButton = getIconRegionInNormalCoordinates(200, 173, 64, 64);
			dialogSpeechBubble = getIconRegionInNormalCoordinates(266, 173, 64, 64);
			menuButtonSay = getIconRegionInNormalCoordinates(332, 173, 64, 64);
			menuButtonShout = getIconRegionInNormalCoordinates(398, 173, 64, 64);
			
			menuButtonClose = getIconRegionInNormalCoordinates(2, 241, 64, 64);
			menuButtonDots = getIconRegionInNormalCoordinates(68, 241, 64, 64);
			menuButtonDesktop = getIconRegionInNormalCoordinates(134, 241, 64, 64);
			menuButtonStats = getIconRegionInNormalCoordinates(200, 241, 64, 64);
			menuButtonQuest = getIconRegionInNormalCoordinates(266, 241, 64, 64);
			menuButtonInventory = getIconRegionInNormalCoordinates(332, 241, 64, 64);
			menuButtonChat = getIconRegionInNormalCoordinates(398, 241, 64, 64);
			
			statIconVitality = getIconRegionInNormalCoordinates(2, 309, 64, 64);
			statIconCombatMastery = getIconRegionInNormalCoordinates(68, 309, 64, 64);
			statIconMagicPotential = getIconRegionInNormalCoordinates(134, 309, 64, 64);
			statIconSpiritualPower = getIconRegionInNormalCoordinates(200, 309, 64, 64);
			statIconIntellect = getIconRegionInNormalCoordinates(266, 309, 64, 64);
			
			// Cells are 42 px with 12 per row, starting at y = 81. For example, k = 13 gives x = 1
			// * 42 = 42 and y = 81 + 1 * 42 = 123.
			for (int k = 0; k < attackTypeIcon.length; k++) {
				attackTypeIcon[k] = getIconRegionInNormalCoordinates(k % 12 * 42, 81 + (k / 12) * 42, 42, 42);
			}
			
			// Tiles 0 to 6 fill row 377. For example, k = 6 gives x = 2 + 6 * 66 = 398.
			for (int k = 0; k < 7; k++) {
				questLogBookTile[k] = getIconRegionInNormalCoordinates(2 + k * BIG_ICON_DISTX, 377, 64, 64);
			}
			// The last two tiles reuse the free columns of the stat icon row at y = 309, right
			// after the five stat icons.
			questLogBookTile[7] = getIconRegionInNormalCoordinates(332, 309, 64, 64);
			questLogBookTile[8] = getIconRegionInNormalCoordinates(398, 309, 64, 64);
			
			// Each numeral is a 12 by 18 px region stepping 13 px from x = 4 on the white texture.
			// For example, k = 11 gives x = 4 + 143 = 147.
			for (int k = 0; k < iconNumeral.length; k++) {
				iconNumeral[k] = getWhiteRegionInNormalCoordinates(4 + k * 13, 420, 12, 18);
			}
			
			saySubmitButtonUp = getIconRegionInNormalCoordinates(2, 445, 64, 64);
			shoutSubmitButtonUp = getIconRegionInNormalCoordinates(68, 445, 64, 64);
			menuButtonCloseRed = getIconRegionInNormalCoordinates(134, 445, 64, 64);
			// The death flash is the 416 by 416 px block at the origin of the white texture.
			deathFlashImage = getWhiteRegionInNormalCoordinates(0, 0, 416, 416);
			
			// Runes form an 18 px grid on a 22 px step, with rows for levels and columns for
			// types. For example, i = 5 and j = 3 give x = 422 + 66 = 488 and y = 6 + 110 = 116.
			for (int i = 0; i < MAX_SKILL_RUNE_LEVELS; i++) {
				for (int j = 0; j < MAX_SKILL_RUNE_TYPES; j++) {
					skillRuneIcon[i][j] = getWhiteRegionInNormalCoordinates(422 + j * 22, 6 + i * 22, 18, 18);
				}
			}
		}
	}

	/**
	 * Starting the region at y + height and giving it a negative height swaps its v and v2 values,
	 * so the region is flipped vertically. For example, (0, 32, 32, 32) becomes a region starting
	 * at y = 64 with height -32, which still covers pixel rows 32 to 64.
	 */
	private TextureRegion getIconRegionInNormalCoordinates(int x, int y, int width, int height) {
		// this would not work with mipmapping, however we do not use that option
		return new TextureRegion(textureIcons, x, y + height, width, -height);
	}

	/**
	 * Cuts from the white texture with the same vertical flip as getIconRegionInNormalCoordinates.
	 */
	private TextureRegion getWhiteRegionInNormalCoordinates(int x, int y, int width, int height) {
		// this would not work with mipmapping, however we do not use that option
		return new TextureRegion(textureWhite, x, y + height, width, -height);
	}
}
