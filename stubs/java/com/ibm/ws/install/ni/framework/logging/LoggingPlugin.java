// Stand-in for the install framework's log: writes to java.util.logging, level 1 as SEVERE,
// 2 as WARNING and any other as INFO.
package com.ibm.ws.install.ni.framework.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingPlugin {

    public static void logMessage(int level, String className, String method, String message) {
        Logger.getLogger(className).logp(toLevel(level), className, method, message);
    }

    public static void logException(int level, String className, String method, String message, Throwable t) {
        Logger.getLogger(className).logp(toLevel(level), className, method, message, t);
    }

    private static Level toLevel(int level) {
        return level == 1 ? Level.SEVERE : level == 2 ? Level.WARNING : Level.INFO;
    }
}
