/*
 * Enumerates the toggle actions a menu button can be bound to.
 */
package com.valvobex.view;

public enum MenuButtonAction {
	TOGGLE_DESKTOP_MODE,
	TOGGE_INVENTORY_OPEN,
	TOGGLE_MENU_BAR,
	TOGGLE_STATS_OPEN,
	TOGGLE_QUESTLOG_OPEN,
	TOGGLE_CHAT_OPEN
}
