// Stand-in for the configuration manager launcher's argument store: the launcher's arguments
// arrive as Java system properties (-DWAS_HOME=...).
package com.ibm.ws.install.configmanager.launcher;

public class ArgumentValueFetcher {

    /** The value of the named argument, or null when it was not given. */
    public static String getArgumentValue(String name) {
        return System.getProperty(name);
    }
}
