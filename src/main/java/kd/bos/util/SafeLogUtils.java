/*
 * Logs info and error messages through the log4j logger named after the given class.
 */
package kd.bos.util;

import org.apache.log4j.Logger;

public class SafeLogUtils {

    public static void info(Class<?> clazz, String message) {
        Logger.getLogger(clazz).info(message);
    }

    public static void error(Class<?> clazz, String message, Throwable t) {
        Logger.getLogger(clazz).error(message, t);
    }
}
