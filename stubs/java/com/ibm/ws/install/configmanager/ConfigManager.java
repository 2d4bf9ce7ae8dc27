// Stand-in for the installer's configuration manager, the host that loads and runs the actions.
// It does the host's part and no more: main creates each named action, calls execute() and
// prints what it returned.
package com.ibm.ws.install.configmanager;

import com.ibm.ws.install.configmanager.ijc.IJC;

public class ConfigManager {

    /** Reports one launched action, such as "Action 1 of 2: create". */
    public static void broadcastActionLaunch(String action, int number, int total) {
        System.out.println("Action " + number + " of " + total + ": " + action);
    }

    /**
     * Runs the named action classes in order. Exits 0 when every action returned true, else 1;
     * the exit also ends any listener thread still waiting.
     */
    public static void main(String[] classNames) throws Exception {
        readyProcessLauncher();
        boolean success = true;
        for (String className : classNames) {
            IJC action = (IJC) Class.forName(className).getDeclaredConstructor().newInstance();
            boolean result = action.execute();
            System.out.println(className + " returned " + result);
            if (action.getOutput().length() > 0) System.out.println(action.getOutput());
            if (action.getErrorOutput().length() > 0) System.err.println(action.getErrorOutput());
            success = success && result;
        }
        System.exit(success ? 0 : 1);
    }

    /**
     * A platform that is only pretended with -Dos.name (OS/400, Windows) would stop every process
     * start, since the JDK's launcher checks os.name once when it is first used. It is readied
     * under the name of this machine's platform, Linux, and the pretended name is put back.
     */
    private static void readyProcessLauncher() throws ClassNotFoundException {
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Linux");
        try {
            Class.forName("java.lang.ProcessImpl");
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
