/*
 * Client-side record of one item, keyed by a unique id that is fixed at construction. It holds the
 * face, name, count, weight, location and state bits, plus examine texts filled in by
 * setExamineInfo. Actions live in a fixed 10-slot array in which the first non-positive value ends
 * the list. The FLAG_ constants are bit masks that this class itself never reads.
 */
package com.valvobex.state;

import java.util.List;

public class GameObject {

    /**
     * Each flag is a distinct single bit from 0x001 to 0x400, so several flags combine with OR.
     */
    public static final int FLAG_IS_UPDATE = 0x00000001;

    public static final int FLAG_INVENTORY = 0x00000002;

    public static final int FLAG_SPELL_EFFECT = 0x00000004;

    public static final int FLAG_FACE = 0x00000008;

    public static final int FLAG_IS_ANIMATED = 0x00000010;

    public static final int FLAG_NAME = 0x00000020;

    public static final int FLAG_NROF = 0x00000040;

    public static final int FLAG_WEIGHT = 0x00000080;

    public static final int FLAG_ACTIONS = 0x00000100;

    public static final int FLAG_STATE = 0x00000200;

    public static final int FLAG_NROF_MODS = 0x00000400;

    private long uniqueId;

    private int face;

    private String name;

    private int nrof;

    private int weight;

    private boolean onGround;

    private boolean spellEffect;

    /**
     * Bit 0x01 means equipped and 0x02 means unpaid; any other bits are stored but not interpreted
     * here.
     */
    private int state;

    private int nrofMods;

    private boolean examined;

    private String equipmentText;

    private String valueText;

    /**
     * Ten slots; the first value of 0 or less ends the list, and anything after it is ignored.
     */
    private final int[] actions;

    public GameObject(long uniqueId) {
        this.uniqueId = uniqueId;

        face = 0;
        nrof = 0;
        weight = 0;
        state = 0;
        nrofMods = 0;
        // New objects count as on the ground until setIsOnGround changes it.
        onGround = true;
        spellEffect = false;
        actions = new int[10];
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public int getFace() {
        return face;
    }

    public void setFace(int face) {
        this.face = face;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNrof() {
        return nrof;
    }

    public void setNrof(int nrof) {
        this.nrof = nrof;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public void setIsOnGround(boolean isGround) {
        this.onGround = isGround;
    }

    public boolean isSpellEffect() {
        return spellEffect;
    }

    public void setIsSpellEffect(boolean isSpellEffect) {
        spellEffect = isSpellEffect;
    }

    public boolean isStateEquipped() {
        return (state & 0x01) != 0;
    }

    public boolean isStateUnpaid() {
        return (state & 0x02) != 0;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getNrofMods() {
        return nrofMods;
    }

    public void setNrofMods(int nrofMods) {
        this.nrofMods = nrofMods;
    }

    public void copyAllActionsTo(List<Integer> list) {
        if (list != null) {
            // Example: slots [5, 7, 0, 9, ...] add 5 and 7 only; a null list adds nothing.
            for (int i = 0; i < this.actions.length && (this.actions[i] > 0); i++) {
                list.add(Integer.valueOf(actions[i]));
            }
        }
    }

    public void addAction(int actionId) {
        // Writes the first free slot and zeroes the one after it, so a later slot holding an old
        // id is not read; when all 10 slots are positive the call does nothing.
        for (int i = 0; i < this.actions.length; i++) {
            if (actions[i] <= 0) {
                actions[i] = actionId;
                if (i + 1 < this.actions.length) {
                    actions[i + 1] = 0; // terminate the list after the new action
                }
                return;
            }
        }
    }

    public void clearActions() {
        // Zeroing slot 0 makes both copyAllActionsTo and addAction see an empty list; old ids are
        // overwritten as new ones are added.
        actions[0] = 0; // just enough to "clear" it
    }

    public void setExamineInfo(String equipmentText, String valueText) {
        // Once set, examined stays true, because no method in this class resets it.
        this.examined = true;
        this.equipmentText = equipmentText;
        this.valueText = valueText;
    }

    public boolean isExamined() {
        return examined;
    }

    public String getEquipmentText() {
        return equipmentText;
    }

    public String getValueText() {
        return valueText;
    }
}
