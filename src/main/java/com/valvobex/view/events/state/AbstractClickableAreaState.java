package com.valvobex.view.events.state;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * An abstract state for clickable areas, that governs the set of clickable elements
 * currently visible. This class is meant to be used on the screen, where the items
 * are also used at the same time. When the elements are used, they can get their action
 * from the state object, as the clickable areas and actions are kept in exact
 * correspondence.
 *
 */
public abstract class AbstractClickableAreaState<T> {
	/**
	 * Entries are created once and reused. clear() only resets the counter, so old field values
	 * stay until a register method overwrites them.
	 */
	private final T[] entryArray;

	private int registeredMenuEntries=0;

	/**
	 * Constructs the object, with the class of the entries and the maximum expected number
	 * of menu entries. It will create an array of that length for internal use.
	 * @param itemClass The class of the items.
	 * @param maxNrofItems The maximum expected number of items.
	 */
	@SuppressWarnings("unchecked")
	public AbstractClickableAreaState(Class<T> itemClass, int maxNrofItems) {
		try {
			Object o = Array.newInstance(itemClass, maxNrofItems);
			for (int i=0; i<maxNrofItems; i++) {
				// The item class needs a public no-argument constructor. Any reflection failure is
				// rethrown as an IllegalStateException.
				Constructor<T> ctor = itemClass.getConstructor();
				Object val = ctor.newInstance();
				Array.set(o, i, val);
			}
			entryArray = (T[]) o;
		}catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Constructing array of "+itemClass.getName()+" failed",e);
		}
	}

	/**
	 * Returns the next free entry of the list, or null if the list is full.
	 */
	protected T addNewEntry() {
		if (registeredMenuEntries<entryArray.length ) {
			// The returned entry still holds values from its previous use, so callers must set
			// every field.
			return entryArray[registeredMenuEntries++];
		}else return null;
	}

	/**
	 * Returns the number of entries in the list.
	 */
	public int getNrofEntries() {
		return registeredMenuEntries;
	}

	/**
	 * Gets the option of the entry number specified.
	 */
	protected T getEntry(int index) {
		// Slots past the registered count return null even though the array holds objects.
		if (index>=0 && index<registeredMenuEntries ) {
			return entryArray[index];
		}else return null;
	}

	/**
	 * Clears the list, so an empty list will be returned.
	 */
	public void clear() {
		registeredMenuEntries = 0;
	}
}
