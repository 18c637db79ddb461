/*
 * Lists the paused, running and stopped states of a game.
 */
package com.valvobex.state;

public enum GameRunState {
    PAUSED,
    RUNNING,
    STOPPED
}
