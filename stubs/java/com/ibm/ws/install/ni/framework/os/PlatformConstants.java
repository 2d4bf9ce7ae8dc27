// Stand-in for the install framework's platform checks, read from os.name.
package com.ibm.ws.install.ni.framework.os;

public class PlatformConstants {

    public static boolean isCurrentPlatformWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public static boolean isCurrentPlatformOS400() {
        return System.getProperty("os.name", "").equals("OS/400");
    }
}
