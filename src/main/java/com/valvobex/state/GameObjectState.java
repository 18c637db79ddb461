/*
 * Splits a collection of game objects into spell-effect, ground and inventory lists. The lists are
 * emptied and filled again on every update.
 */
package com.valvobex.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GameObjectState {

    private final List<GameObject> inventory = new ArrayList<>();
    private final List<GameObject> ground = new ArrayList<>();
    private final List<GameObject> spells = new ArrayList<>();

    void update(final Collection<GameObject> gameObjectCollection) {
        inventory.clear();
        ground.clear();
        spells.clear();

        for (GameObject gameObject : gameObjectCollection) {
            // The spell-effect check comes first, so a spell effect never lands in the ground
            // list.
            if (gameObject.isSpellEffect()) {
                spells.add(gameObject);
            } else if (gameObject.isOnGround()) {
                ground.add(gameObject);
            } else {
                inventory.add(gameObject);
            }
        }
    }

    /**
     * The live list is returned, and the next update refills it in place.
     */
    public List<GameObject> getInventory() {
        return inventory;
    }

    public List<GameObject> getGround() {
        return ground;
    }

    public List<GameObject> getSpells() {
        return spells;
    }
}
