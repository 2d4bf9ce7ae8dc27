package com.ibm.ws.install.config.actions;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A server install tree in a folder of the test's own. Its profile tools record each call's
 * arguments in calls.txt, answer 1 when an argument holds "fail" and 2 when one holds "rc2";
 * invokeactions.sh also reports to the listener through stubs/appserver's tool.
 */
class ToolTree {

    static final String CLASSES = new File("target/classes").getAbsolutePath();

    final File home;

    private final File calls;

    ToolTree(File home) throws IOException {
        this.home = home;
        calls = new File(home, "calls.txt");
        tool("properties/version/nif/config/script/invokeactions.sh",
                "'" + new File("stubs/appserver/properties/version/nif/config/script/invokeactions.sh").getAbsolutePath() + "' \"$@\" >/dev/null\n");
        tool("bin/manageprofiles", "");
    }

    private void tool(String path, String body) throws IOException {
        File script = file(path, "#!/bin/bash\nprintf '%s\\n' \"$@\" -- >> '" + calls + "'\n" + body
                + "case \"$*\" in *fail*) exit 1;; *rc2*) exit 2;; esac\n");
        script.setExecutable(true);
    }

    /** Writes a file of the tree, with its folders. */
    File file(String path, String text) throws IOException {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** The arguments of each call to a tool, in order. */
    List<List<String>> calls() throws IOException {
        List<List<String>> all = new ArrayList<List<String>>();
        List<String> call = new ArrayList<String>();
        for (String line : calls.exists() ? Files.readAllLines(calls.toPath()) : new ArrayList<String>()) {
            if (line.equals("--")) {
                all.add(call);
                call = new ArrayList<String>();
            } else {
                call.add(line);
            }
        }
        return all;
    }

    /** The calls to invokeactions.sh, each checked to end with the listener's port, without it. */
    List<List<String>> callsWithoutPort() throws IOException {
        List<List<String>> all = calls();
        for (List<String> call : all) assertTrue(call.toString(), call.remove(call.size() - 1).matches("\\d+"));
        return all;
    }

    /** Runs a JVM on target/classes in dir, the arguments after -cp; returns its output then "exit N". */
    static String java(File dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", CLASSES));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return output + "exit " + process.waitFor();
    }

    /** Checks what the host printed; a relayed action may come after the action's result. */
    static void assertReturned(boolean result, String out) {
        assertTrue(out, out.contains(" returned " + result + "\n") && out.endsWith("exit " + (result ? 0 : 1)));
    }

    /** Runs the host on one action with WAS_HOME set to this tree and the given properties. */
    String host(Class action, String... properties) throws IOException, InterruptedException {
        return host(home.getParentFile(), action, properties);
    }

    String host(File dir, Class action, String... properties) throws IOException, InterruptedException {
        List<String> args = new ArrayList<String>(Arrays.asList("-DWAS_HOME=" + home));
        args.addAll(Arrays.asList(properties));
        args.add("com.ibm.ws.install.configmanager.ConfigManager");
        args.add(action.getName());
        return java(dir, args.toArray(new String[0]));
    }
}
