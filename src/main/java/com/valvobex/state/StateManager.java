package com.valvobex.state;

import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * Abstract superclass for classes that manage a state that is distributed over one or more updates received by the server via Update-Commands.
 *
 * It provides a pool of state instances of the specified class. Each time an update command from the server is received, the state from
 * the next index (wrapping around if at the end and starting with 0) is updated and the callback method _updateState() is executed.
 * This way there should always be a current state (except WHILE updates happen).
 *
 * @param <T> The type of the state variable this manager handles. T must have a no-args-public-constructor
 */
public abstract class StateManager<T> implements StateCommandQueue {
    private static final Logger LOG = LoggerFactory.getLogger(StateManager.class);
    private static final int STATE_ARRAY_SIZE = 10;

    private final Class<T> stateClass;
    private final T[] stateArray;
    private volatile int stateArrayIndex;

    /**
     * @param stateClass The type of the state variable this manager handles, i.e. the type of states it produces.
     *                   The constructor of this class must be public and accept no parameters.
     */
    @SuppressWarnings("unchecked")
    protected StateManager(Class<T> stateClass) {
        this.stateClass = stateClass;
        stateArray = (T[]) Array.newInstance(stateClass, STATE_ARRAY_SIZE);
        stateArrayIndex = 0;
    }

    public void clear() {
        stateArrayIndex = 0;
        for (int i = 0; i < stateArray.length; i++) {
            stateArray[i] = null;
        }
    }

    void updateState() {
        int newStateArrayIndex = stateArrayIndex + 1;
        if (newStateArrayIndex >= stateArray.length) {
            newStateArrayIndex = 0;
        }
        if (stateArray[newStateArrayIndex] == null) {
            try {
                Constructor<T> constructor = stateClass.getConstructor();
                stateArray[newStateArrayIndex] = constructor.newInstance();
            } catch (Exception e) {
                LOG.error("Could not create new {} instance: {}", stateClass.getName(), e.getMessage(), e);
            }
        }

        _updateState(stateArray[newStateArrayIndex]); //Void-Method might throw exception, but this is a serious programmer mistake. No need to handle explicitly

        stateArrayIndex = newStateArrayIndex;
    }

    /**
     * Will be called whenever a new state is added. Should be used by all implementing classes (or their callbacks) to check if their specific
     * state changed compared to previously received updates. If yes they start a callback to async update a screen or similar.
     * Be aware that this method might be called repeatedly for each single update and in that case the state does not always change.
     * Keep the code in this method as simple as possible to ensure fast execution as this method is executed synchronously in the thread
     * that receives server updates.
     */
    protected abstract void _updateState(T newState);

    public T getState() {
        return stateArray[stateArrayIndex];
    }

}
