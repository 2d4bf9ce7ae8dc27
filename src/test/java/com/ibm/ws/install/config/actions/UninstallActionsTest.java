/*
 * Tests the uninstall actions and UninstallProfileHandler on a tool tree that holds a BASE product
 * file, wasprofile.properties, profileRegistry.xml and two WEBSERVICES template folders.
 * unaugmentCalls builds the expected -unaugmentAll call for each template folder. The tests then
 * compare the logged tool calls, the host output and the exit codes.
 */
package com.ibm.ws.install.config.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ibm.ws.install.config.actions.ToolTree.assertReturned;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UninstallActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ToolTree tree;

    private String[] uninstallProperties;

    /** A tree with a product, its profile files and the templates a and b of WEBSERVICES. */
    @Before
    public void makeTree() throws Exception {
        tree = new ToolTree(tmp.newFolder("was"));
        tree.file("properties/version/BASE.product", "<product/>");
        tree.file("properties/wasprofile.properties", "");
        tree.file("properties/profileRegistry.xml", "<profiles/>");
        // Folder b is made before a, so the expected order a then b comes from sorting the folder
        // names, not from the order they were created.
        new File(tree.home, "profileTemplates/webservices/b").mkdirs();
        new File(tree.home, "profileTemplates/webservices/a").mkdirs();
        // WEBSERVICES is lower-cased to find the profileTemplates/webservices folder.
        uninstallProperties = new String[] {"-Dwas.install.root=" + tree.home, "-DWS_CMT_PRODUCT_TYPE=WEBSERVICES"};
    }

    private List<List<String>> unaugmentCalls(String... templates) {
        List<List<String>> calls = new ArrayList<List<String>>();
        // Each expected call names the template's full path and asks for dependents to be
        // unaugmented too.
        for (String template : templates) calls.add(List.of("-unaugmentAll", "-templatePath",
                new File(tree.home, "profileTemplates/webservices/" + template).getPath(), "-unaugmentDependents", "true"));
        return calls;
    }

    @Test
    public void unaugmentsEachTemplateOfTheProduct() throws Exception {
        String out = tree.host(UninstallInvokeWSProfileConfigAction.class, uninstallProperties);
        assertReturned(true, out);
        assertEquals(unaugmentCalls("a", "b"), tree.callsWithoutPort());
    }

    @Test
    public void unaugmentRunsNothingWithoutTheProductOrProfileFiles() throws Exception {
        String home = tree.home.getPath();
        new File(home, "properties/profileRegistry.xml").delete();
        // The files are removed one at a time: first the registry, then wasprofile.properties with
        // the registry written back, and last the product file. Each time nothing is expected to
        // run; tree.calls() at the end covers all three cases.
        assertEquals(0, UninstallProfileHandler.unaugmentProfiles(home, home, "WEBSERVICES"));
        new File(home, "properties/wasprofile.properties").delete();
        tree.file("properties/profileRegistry.xml", "<profiles/>");
        assertEquals(0, UninstallProfileHandler.unaugmentProfiles(home, home, "WEBSERVICES"));
        new File(home, "properties/version/BASE.product").delete();
        String out = tree.host(UninstallInvokeWSProfileConfigAction.class, uninstallProperties);
        assertReturned(true, out);
        assertEquals(List.of(), tree.calls());
    }

    @Test
    public void onWindowsRunsTheHandlerInAChildJvm() throws Exception {
        File dir = tmp.newFolder("installer");
        new File(dir, "java/bin").mkdirs();
        // The folder given as uninstallDirPath gets a java/bin/java that links to this JVM's java
        // launcher.
        Files.createSymbolicLink(new File(dir, "java/bin/java").toPath(),
                new File(System.getProperty("java.home"), "bin/java").toPath());
        // ConfigManager readies the process launcher under Linux before the pretended Windows name
        // is put back, so processes can still start.
        String[] windows = {"-Dos.name=Windows 10", "-DuninstallDirPath=" + dir, uninstallProperties[0], uninstallProperties[1]};
        String out = tree.host(dir, UninstallInvokeWSProfileConfigAction.class, windows);
        assertReturned(true, out);
        // The child JVM's output is expected back in the host output under the prefix exactly as
        // spelled here.
        assertTrue(out, out.contains("UninstallProfileHanler.out: UninstallProfileHandler started"));
        assertEquals(unaugmentCalls("a", "b"), tree.callsWithoutPort());
        // A template folder named fail makes its call exit 1, so the action is expected to return
        // false.
        new File(tree.home, "profileTemplates/webservices/fail").mkdirs();
        assertReturned(false, tree.host(dir, UninstallInvokeWSProfileConfigAction.class, windows));
    }

    private String handler() throws Exception {
        String home = tree.home.getPath();
        // Runs the handler's main in its own JVM, with the install path given twice and the
        // product ID; the result ends with "exit N".
        return ToolTree.java(tmp.getRoot(), UninstallProfileHandler.class.getName(), home, home, "WEBSERVICES");
    }

    @Test
    public void handlerExitsWithTwoUnlessATemplateFailed() throws Exception {
        // Folders a and b exit 0 and a-rc2 exits 2, so the handler is expected to exit 2.
        new File(tree.home, "profileTemplates/webservices/a-rc2").mkdirs();
        String out = handler();
        assertTrue(out, out.endsWith("exit 2"));
        // Once c-fail exits 1, exit 1 is expected even though d-rc2, sorted after it, exits 2.
        new File(tree.home, "profileTemplates/webservices/c-fail").mkdirs();
        new File(tree.home, "profileTemplates/webservices/d-rc2").mkdirs();
        assertTrue(handler().endsWith("exit 1"));
    }

    @Test
    public void deletesWhatTheUninstallFolderHoldsWhenTheHostEnds() throws Exception {
        tree.file("uninstall_websv/lib/instcas.jar", "jar");
        tree.file("uninstall_websv/uninstall.sh", "sh");
        // The product type is given in mixed case while the folder is uninstall_websv. The folder
        // itself is expected to stay, now empty; list() would return null if it were gone.
        String out = tree.host(DeleteUninstallDirectoryAfterUninstallConfigAction.class, "-DWS_CMT_PRODUCT_TYPE=WebServices");
        assertReturned(true, out);
        assertEquals(0, new File(tree.home, "uninstall_websv").list().length);
    }
}
