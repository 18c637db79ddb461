/*
 * Logging contract with debug, info and error levels, each taking a message and variable
 * arguments.
 */
package com.valvobex.log;

public interface Logger {

    void debug(String message, Object... arguments);

    void info(String message, Object... arguments);

    void error(String message, Object... arguments);
}
