/*
 * Maps clicks in the quest log to actions. Quest buttons are registered one at a time as entries
 * of the base class, and a single close box is kept apart from those entries.
 * getActionAtCoordinate checks the close box first, then the quest entries in registration order,
 * and returns the first whose bounds contain the point. The returned action's executeAction either
 * toggles the quest log dialog, for the close box, or selects the entry's quest id on the shared
 * QuestLogComponent.
 */
package com.valvobex.view.events.state;

import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QuestLogToggleController;
import com.valvobex.view.screencomponents.QuestLogComponent;

/**
 * State machine for processing click events on a quest accordion.
 */
public class QuestLogAccordionState extends AbstractClickableAreaState<QuestLogAccordionState.QuestLogAction> {

    public static final Logger LOG = LoggerFactory.getLogger(QuestLogAccordionState.class);

    /**
     * Held outside the base class entries, so registering quest buttons never uses up room meant
     * for it.
     */
    private final QuestLogAction closeBoxOption;
    private final QuestLogComponent questLogComponent;

    public QuestLogAccordionState(QuestLogToggleController questLogToggleController, QuestLogComponent questLogComponent) {
        // Passes the entry type and a limit of 20 quest entries to the base class.
        super(QuestLogAction.class, 20);
        // Only this action is built with the controller, through the private constructor, so only
        // it toggles the dialog instead of selecting a quest.
        this.closeBoxOption = new QuestLogAction(questLogToggleController);
        this.questLogComponent = questLogComponent;
    }

    public void registerQuestButton(int questId, Rect menuEntryBounds) {
        QuestLogAction entry = addNewEntry();
        // A null entry is treated as no room left: the button is dropped and only logged, and the
        // logged count is the current count plus one.
        if (entry != null) {
            entry.questId = questId;
            // Each entry gets the component so that executeAction can set its quest id there.
            entry.questLogComponent = questLogComponent;
            entry.buttonBounds.set(menuEntryBounds);
        } else {
            LOG.error("Too many quest buttons: {}", getNrofEntries() + 1);
        }
    }

    public void registerCloseBox(Rect closeBoxBounds) {
        this.closeBoxOption.buttonBounds.set(closeBoxBounds);
    }

    /**
     * Determine which kind of button has been pressed.
     */
    public QuestLogAction getActionAtCoordinate(int x, int y) {
        // The close box is tested first, so it wins over any quest button whose bounds overlap it.
        if (this.closeBoxOption.buttonBounds.isPointInside(x, y)) {
            return this.closeBoxOption;
        }

        for (int i = 0; i < getNrofEntries(); i++) {
            if (getEntry(i).buttonBounds.isPointInside(x, y)) {
                return getEntry(i);
            }
        }
        // Returns null when no registered bounds contain the point.
        return null;
    }

    public static class QuestLogAction {
        private final QuestLogToggleController questLogToggleController;
        private final Rect buttonBounds;
        private QuestLogComponent questLogComponent;
        private int questId;

        public QuestLogAction() {
            this(null);
        }

        private QuestLogAction(QuestLogToggleController questLogToggleController) {
            this.questLogToggleController = questLogToggleController;
            this.buttonBounds = new Rect();
        }

        /**
         * Perform the appropriate action for this button click.
         */
        public void executeAction() {
            // The controller branch is taken only by the close box; an entry with neither
            // controller nor component does nothing.
            if (questLogToggleController != null) {
                questLogToggleController.notifyToggleQuestLogDialog();
            } else if (questLogComponent != null) {
                questLogComponent.setSelectedQuestId(questId);
            }
        }
    }
}
