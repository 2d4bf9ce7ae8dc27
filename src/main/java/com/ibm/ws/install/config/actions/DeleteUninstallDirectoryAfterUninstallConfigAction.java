/*
 * Marks the contents of WAS_HOME/uninstall_<product> for deletion when the JVM exits. The
 * directory name comes from the WS_CMT_PRODUCT_TYPE argument. getFilesInDirectoryRecursive lists
 * every file and subdirectory beneath it, and each entry is registered with deleteOnExit. execute
 * always reports success.
 */
package com.ibm.ws.install.config.actions;

import com.ibm.ws.install.configmanager.ijc.IJC;
import com.ibm.ws.install.configmanager.launcher.ArgumentValueFetcher;
import com.ibm.ws.install.configmanager.logging.LoggerFactory;

import java.io.File;
import java.util.Vector;
import java.util.logging.Logger;

public class DeleteUninstallDirectoryAfterUninstallConfigAction implements IJC {

	private static final String WAS_HOME = "WAS_HOME";
	private static final String WS_CMT_PRODUCT_TYPE = "WS_CMT_PRODUCT_TYPE";	
	private static final String UNINSTALL = "uninstall";
	private static final String UNDERSCORE = "_";
	private static final String EMPTY = "";
	private static final String WEBSERVICES = "WEBSERVICES";
	private static final String WEBSV = "websv";
	private static final Logger LOGGER = LoggerFactory.createLogger(DeleteUninstallDirectoryAfterUninstallConfigAction.class);

    public DeleteUninstallDirectoryAfterUninstallConfigAction() {
    }

    public boolean execute()
     {
        deleteUninstalldir();
        LOGGER.info("Running DeleteUninstallDirectoryAfterUninstallConfigAction");
        // Returns true whether or not the directory existed or anything was registered.
        return true;
    }

    public String getOutput() {
        return EMPTY;
    }

    public String getErrorOutput() {
        return EMPTY;
    }

    /**
     * Marks the contents of the uninstall_<product> directory for deletion on exit
     */
    private void deleteUninstalldir() {
		String productType = ArgumentValueFetcher
				.getArgumentValue(WS_CMT_PRODUCT_TYPE);
		// WEBSERVICES maps to the short name, giving uninstall_websv. Any other type is used as
		// is; for example, ND becomes uninstall_ND and is then lowercased to uninstall_nd.
		if (productType.equalsIgnoreCase(WEBSERVICES))
			productType = WEBSV;
		String uninstallDir = UNINSTALL + UNDERSCORE + productType;
		LOGGER.info("uninstallDir: " + uninstallDir.toLowerCase());
		File file = new File(ArgumentValueFetcher.getArgumentValue(WAS_HOME),
				uninstallDir.toLowerCase());
		// A missing path or a plain file fails isDirectory, so nothing is registered. The
		// uninstall directory itself is never registered, only what is under it.
		if (file != null && file.isDirectory()) {
			LOGGER.info("uninstallDir: " + file.getAbsolutePath());
			Vector v = getFilesInDirectoryRecursive(file);
			for (int i = 0; i < v.size(); i++){
				File f = ((File) v.elementAt(i));
				f.deleteOnExit();
			}
		}
    }
    public Vector getFilesInDirectoryRecursive(File fileDir) {
        File[] afiles = fileDir.listFiles();
        Vector vfilesReturn = new Vector();

        // Each directory is added before its descendants. deleteOnExit deletes in reverse order of
        // registration, so children go first and each directory is empty when its turn comes.
        for (int i = 0; i < afiles.length; i++) {
            if (afiles[i].isDirectory()) {
                vfilesReturn.add(afiles[i]);
                vfilesReturn.addAll(getFilesInDirectoryRecursive(afiles[i]));
            } else {
                vfilesReturn.add(afiles[i]);
            }
        }

        return vfilesReturn;
    }
}
