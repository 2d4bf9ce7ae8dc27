// Stand-in for the install framework's process runner: runs a command, collects its standard
// output and error while it runs, and stops it after a timeout.
package com.ibm.ws.install.ni.framework.os;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class ExecEngine {

    private int retCode = -1;
    private String stdOut = "";
    private String stdErr = "";

    /**
     * Runs the first element as the command with the rest as its arguments. The return code is
     * -1 when the process could not start or ran past timeoutMillis; the reason is then in the
     * error text.
     */
    public void executeIncomingArguments(Vector args, int timeoutMillis) {
        String[] command = new String[args.size()];
        for (int i = 0; i < command.length; i++) command[i] = String.valueOf(args.elementAt(i));
        try {
            Process process = new ProcessBuilder(command).start();
            StringBuilder out = new StringBuilder();
            StringBuilder err = new StringBuilder();
            Thread outReader = drain(process.getInputStream(), out);
            Thread errReader = drain(process.getErrorStream(), err);
            boolean ended = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!ended) process.destroyForcibly().waitFor();
            outReader.join();
            errReader.join();
            stdOut = out.toString();
            stdErr = err.toString();
            if (ended) retCode = process.exitValue();
            else stdErr += "Timed out after " + timeoutMillis + " ms";
        } catch (IOException | InterruptedException e) {
            retCode = -1;
            stdErr = e.toString();
        }
    }

    private static Thread drain(final InputStream in, final StringBuilder text) {
        Thread reader = new Thread() {
            public void run() {
                try {
                    text.append(new String(in.readAllBytes()));
                } catch (IOException e) {
                    text.append(e);
                }
            }
        };
        reader.start();
        return reader;
    }

    public int getProcessRetCode() {
        return retCode;
    }

    public String getProcessStdOut() {
        return stdOut;
    }

    public String getProcessStdErr() {
        return stdErr;
    }
}
