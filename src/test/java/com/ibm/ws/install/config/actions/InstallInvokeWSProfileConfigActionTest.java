/*
 * Runs the install action in a separate JVM through ToolTree.host, on a fresh tool tree for each
 * test. The tree's scripts log each call's arguments to calls.txt and exit 1 when an argument
 * holds "fail". The tests compare those logged calls, and the host's printed result and exit code,
 * with what is expected. install puts -DprofileType=standAlone ahead of the given properties.
 * createPairs reads the single -create call and deletes the log, so a test can run install several
 * times. The last two tests drive RemoteActionListenThread in this JVM over a local socket and
 * capture what it prints or logs.
 */
package com.ibm.ws.install.config.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ibm.ws.install.config.actions.ToolTree.assertReturned;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallInvokeWSProfileConfigActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ToolTree tree;

    @Before
    public void makeTree() throws Exception {
        // Each test gets its own folder, so calls.txt starts absent and calls() returns an empty
        // list; the host JVM runs in the temporary root, the parent of this folder.
        tree = new ToolTree(tmp.newFolder("was"));
    }

    private String install(String... properties) throws Exception {
        List<String> all = new ArrayList<String>(List.of("-DprofileType=standAlone"));
        all.addAll(List.of(properties));
        return tree.host(InstallInvokeWSProfileConfigAction.class, all.toArray(new String[0]));
    }

    /** The -name value pairs after -create of the only call. */
    private Map<String, String> createPairs() throws Exception {
        // callsWithoutPort asserts that each logged call ends with a numeric port and strips it,
        // so only the tool's own arguments are left.
        List<List<String>> calls = tree.callsWithoutPort();
        assertEquals(1, calls.size());
        List<String> call = calls.get(0);
        assertEquals("-create", call.get(0));
        Map<String, String> pairs = new HashMap<String, String>();
        // Reads option/value pairs from index 1 in steps of 2; for [-create, -profileName, p,
        // -enableAdminSecurity, false] this gives {-profileName=p, -enableAdminSecurity=false}. An
        // odd number of items after -create throws IndexOutOfBoundsException, and a repeated
        // option keeps its last value.
        for (int i = 1; i < call.size(); i += 2) pairs.put(call.get(i), call.get(i + 1));
        // Without this delete, the next install in the same test would leave two calls in the log
        // and the size check above would fail.
        new File(tree.home, "calls.txt").delete();
        return pairs;
    }

    @Test
    public void createsTheProfileWithOneRunOfTheTool() throws Exception {
        String out = install("-DPROF_profileName=AppSrv01");
        assertReturned(true, out);
        assertEquals(List.of(List.of("-create", "-profileName", "AppSrv01")), tree.callsWithoutPort());
    }

    @Test
    public void createKeepsOnlyTheArgumentsThatItsSettingsAllow() throws Exception {
        install("-DPROF_profileName=p", "-DPROF_enableAdminSecurity=false", "-DPROF_adminUserName=admin",
                "-DPROF_adminPassword=secret1", "-DPROF_samplesPassword=samples1", "-DsamplesSelected=true",
                "-DPROF_federateLater=false", "-DPROF_dmgrAdminUserName= ", "-DPROF_dmgrAdminPassword=",
                "-DPROF_winserviceCheck=true");
        // With admin security off and federateLater false, only the profile name and the security
        // flag reach the tool, though admin, samples, dmgr and winservice values are all set.
        assertEquals(Map.of("-profileName", "p", "-enableAdminSecurity", "false"), createPairs());

        // Security is on, samplesSelected is in upper case and federateLater is true. No profile
        // name is given, so -profileName is expected to be absent; the dmgr password is not given
        // either.
        String out = install("-DPROF_enableAdminSecurity=true", "-DPROF_adminUserName=admin",
                "-DPROF_adminPassword=secret1", "-DPROF_samplesPassword=samples1", "-DsamplesSelected=TRUE",
                "-DPROF_federateLater=true", "-DPROF_dmgrAdminUserName=dm");
        assertEquals(Map.of("-enableAdminSecurity", "true", "-adminUserName", "admin", "-adminPassword", "secret1",
                "-samplesPassword", "samples1", "-federateLater", "true", "-dmgrAdminUserName", "dm"), createPairs());
        // The host output shows the argument list with each password value as ******** and never
        // the plain text.
        assertTrue(out, out.contains("-adminPassword, ********") && out.contains("-samplesPassword, ********"));
        assertFalse(out, out.contains("secret1") || out.contains("samples1"));

        // Security is on, but there is no admin user or password and samplesSelected is unset, so
        // the samples password is expected to be dropped too.
        install("-DPROF_enableAdminSecurity=true", "-DPROF_samplesPassword=samples1");
        assertEquals(Map.of("-enableAdminSecurity", "true"), createPairs());
    }

    @Test
    public void createReportsTheToolsFailureAndSkipsWhatItDoesNotHandle() throws Exception {
        assertReturned(false, install("-DPROF_profileName=fail"));
        // A profileType other than standAlone, and a run with no profile properties at all, both
        // return true; calls() still holds only the one call from the failing run.
        assertReturned(true, tree.host(InstallInvokeWSProfileConfigAction.class, "-DprofileType=other",
                "-DPROF_profileName=p"));
        assertReturned(true, install());
        assertEquals(1, tree.calls().size());
    }

    @Test
    public void augmentsEachEntryAndGoesOnAfterOneFails() throws Exception {
        // Entries are split on ';'. The quoted path with a space is expected to reach the tool as
        // one argument, and the third entry's leading space is expected to leave no empty
        // argument.
        String out = install("-DprofileAugmentTemplates=-templatePath '/opt/a b' -profileName p1;"
                + "-templatePath /opt/my-templates/x -profileName fail; -templatePath /t3");
        // The second entry exits 1, but the third is still run; the action's overall result is
        // false.
        assertReturned(false, out);
        assertEquals(List.of(List.of("-augment", "-templatePath", "/opt/a b", "-profileName", "p1"),
                List.of("-augment", "-templatePath", "/opt/my-templates/x", "-profileName", "fail"),
                List.of("-augment", "-templatePath", "/t3")), tree.callsWithoutPort());
    }

    /**
     * The timeout fails the test instead of hanging if the child's output is not read while it
     * runs.
     */
    @Test(timeout = 60000)
    public void onOS400RunsManageprofilesWithEachArgumentWholeAndReadsAllItsOutput() throws Exception {
        // On OS/400, manageprofiles is called with no trailing port, so the calls are compared
        // without stripping the last argument.
        String out = install("-Dos.name=OS/400", "-DPROF_profileName=AppSrv01",
                "-DprofileAugmentTemplates=-templatePath '/opt/a b'");
        assertReturned(true, out);
        assertEquals(List.of(List.of("-create", "-profileName", "AppSrv01"),
                List.of("-augment", "-templatePath", "/opt/a b")), tree.calls());

        // More error output than a pipe holds, before the tool ends its standard output.
        tree.file("bin/manageprofiles", "#!/bin/bash\nseq 30000 >&2\n").setExecutable(true);
        out = install("-Dos.name=OS/400", "-DPROF_profileName=AppSrv01");
        assertReturned(true, out);
        // The last line of the tool's error output shows up in the host's output as an INFO log
        // record, so all 30000 lines were read.
        assertTrue(out.contains("INFO: 30000\n"));
    }

    /**
     * Writes each action as a UTF string. Unless the action is remoteActionDone, the string is
     * followed by its number, counting from 1, and the total of 2. Closing the socket then ends
     * the listener's stream.
     */
    private static void listen(String... actions) throws Exception {
        RemoteActionListenThread listener = new RemoteActionListenThread();
        listener.start();
        try (DataOutputStream out = new DataOutputStream(new Socket("127.0.0.1", listener.getLocalPort()).getOutputStream())) {
            for (int i = 0; i < actions.length; i++) {
                out.writeUTF(actions[i]);
                if (!actions[i].equals("remoteActionDone")) {
                    out.writeInt(i + 1);
                    out.writeInt(2);
                }
            }
        }
        // The listener must have ended within 10 seconds, either on remoteActionDone or at the end
        // of the stream.
        listener.join(10000);
        assertFalse(listener.isAlive());
    }

    @Test
    public void relaysEachReportedActionUntilDone() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swaps in an autoflushing capture of System.out. The finally block puts the real stream
        // back, even when listen fails.
        System.setOut(new PrintStream(printed, true));
        try {
            listen("create", "augment", "remoteActionDone");
        } finally {
            System.setOut(stdout);
        }
        // Each relayed line has the form that ConfigManager.broadcastActionLaunch prints.
        assertEquals("Action 1 of 2: create\nAction 2 of 2: augment\n", printed.toString());
    }

    @Test
    public void logsAConnectionClosedBeforeDoneAndStillEnds() throws Exception {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger(RemoteActionListenThread.class.getName());
        // Loggers live globally by name, so the handler is removed in finally; otherwise it would
        // keep collecting records in later tests.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            // With no remoteActionDone, the next read after the first frame hits the end of the
            // stream. Exactly one SEVERE record carrying the EOFException is expected.
            listen("create");
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertTrue(records.get(0).getThrown() instanceof EOFException);
    }
}
