// Stand-in for the configuration manager's logger factory: plain java.util.logging loggers.
package com.ibm.ws.install.configmanager.logging;

import java.util.logging.Logger;

public class LoggerFactory {

    public static Logger createLogger(Class c) {
        return Logger.getLogger(c.getName());
    }
}
