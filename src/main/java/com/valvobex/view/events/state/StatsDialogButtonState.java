/*
 * Maps clicks in the stats dialog to buttons. Up to four stat buttons are registered as base class
 * entries, each tagged with a StatType, and one close box is held separately.
 * getButtonAtCoordinate tests the stat buttons in registration order before the close box. A stat
 * button's sendStatIncreaseCommand queues an ALLOCATE_STATS command with its flag and a count of
 * 1, while the close box toggles the dialog instead.
 */
package com.valvobex.view.events.state;

import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.StatsDialogToggleController;

/**
 * State machine for processing click events on a stats upping dialog.
 */
public class StatsDialogButtonState extends AbstractClickableAreaState<StatsDialogButtonState.StatsButton> {

    public static final Logger LOG = LoggerFactory.getLogger(StatsDialogButtonState.class);

    /**
     * Kept outside the base class entries, so it never takes one of the four stat slots.
     */
    private final StatsButton closeBoxOption;

    public StatsDialogButtonState(StatsDialogToggleController statsDialogToggleController) {
        // Room for four stat buttons, one per StatType.
        super(StatsButton.class, 4);
        this.closeBoxOption = new StatsButton(statsDialogToggleController);
    }

    public void registerButton(StatsDialogButtonState.StatType statType, Rect menuEntryBounds) {
        StatsButton entry = addNewEntry();
        // A null entry is treated as no room left: the button is dropped and only logged, and the
        // logged count is the current count plus one.
        if (entry != null) {
            entry.statType = statType;
            entry.buttonBounds.set(menuEntryBounds);
        } else {
            LOG.error("Too many stat buttons: {}", getNrofEntries() + 1);
        }
    }

    public void registerCloseBox(Rect closeBoxBounds) {
        this.closeBoxOption.buttonBounds.set(closeBoxBounds);
    }

    /**
     * Determine which kind of button has been pressed.
     */
    public StatsButton getButtonAtCoordinate(int x, int y) {
        // Stat buttons are tested first, so where one overlaps the close box the stat button wins.
        for (int i = 0; i < getNrofEntries(); i++) {
            if (getEntry(i).buttonBounds.isPointInside(x, y)) {
                return getEntry(i);
            }
        }
        if (this.closeBoxOption.buttonBounds.isPointInside(x, y)) {
            return this.closeBoxOption;
        }
        return null;
    }

    public enum StatType {
        /**
         * Each flag is a distinct power of two and fits in the single byte sent to the server; for
         * example, MAGIC_POT writes 0x04.
         */
        VITALITY(0x01),
        COMBAT_MASTERY(0x02),
        MAGIC_POT(0x04),
        SPIRITUAL_POWER(0x08);

        private int flag;

        StatType(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }
    }

    public static class StatsButton {
        private final StatsDialogToggleController statsDialogToggleController;
        private final Rect buttonBounds;
        private StatType statType;

        public StatsButton() {
            this(null);
        }

        private StatsButton(StatsDialogToggleController statsDialogToggleController) {
            this.statsDialogToggleController = statsDialogToggleController;
            this.buttonBounds = new Rect();
        }

        /**
         * Perform the appropriate action for this button click.
         */
        public void sendStatIncreaseCommand(DarkfireCommunicationService communicationService) {
            // Only the close box carries a controller, so a click on it toggles the dialog and
            // sends nothing.
            if (statsDialogToggleController != null) {
                statsDialogToggleController.notifyToggleStatsDialog();
            } else {
                CommandToServerBuilder builder = null;
                try {
                    // The size 5 matches the payload written below: one flag byte followed by a
                    // four-byte int count of 1.
                    builder = new CommandToServerBuilder(CommandToServerId.ALLOCATE_STATS, 5);
                    builder.writeByte(statType.getFlag());
                    builder.writeInt(1);
                    communicationService.enqueueCommandToSend(builder.build());
                } finally {
                    if (builder != null) {
                        builder.close();
                    }
                }
            }
        }
    }
}
