/*
 * Builds a Logger for a class, tagged with the class name cut to its last 18 characters and
 * prefixed with "df_".
 */
package com.valvobex.log;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        String logTag = getLogName(clazz);
        return new LoggerImpl(logTag);
    }

    private static String getLogName(Class<?> clazz) {
        String logName = clazz.getName();
        // Example: a 30-character name keeps characters 12 to 29, so the tag is 18 characters plus
        // "df_", 21 in all.
        if (logName.length() > 18) {
            logName = logName.substring(logName.length() - 18, logName.length());
        }
        logName = "df_" + logName;
        return logName;
    }
}
