/*
 * Undoes profile augmentation during uninstall through UninstallProfileHandler. If no WAS product
 * is found at WAS_HOME, it returns success at once. On non-Windows platforms it calls
 * unaugmentProfiles in the same JVM. On Windows it starts a separate JVM that runs the handler
 * with WAS_HOME, was.install.root and the product type as arguments. In both cases success means a
 * result of 0. Child output is logged line by line, and any exception ends in false.
 */
package com.ibm.ws.install.config.actions;

import com.ibm.ws.install.configmanager.ijc.IJC;
import com.ibm.ws.install.configmanager.launcher.ArgumentValueFetcher;
import com.ibm.ws.install.configmanager.logging.LoggerFactory;
import com.ibm.ws.install.ni.framework.NIFException;
import com.ibm.ws.install.ni.framework.logging.LoggingPlugin;
import com.ibm.ws.install.ni.framework.os.PlatformConstants;
import com.ibm.ws.install.ni.ismp.utils.FEPProductUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UninstallInvokeWSProfileConfigAction implements IJC {

	private static final String EMPTY = "";

	private static final Logger LOGGER = LoggerFactory
			.createLogger(UninstallInvokeWSProfileConfigAction.class);
	
	/**
	 * Resolved once, when the class loads, from the working directory at that time. For example,
	 * user.dir /opt/inst gives /opt/inst/java/bin/java.
	 */
	private static final String JAVA_CMD = System.getProperty("user.dir")
			+ File.separator + "java" + File.separator + "bin"
			+ File.separator + "java";

	private static final String LIB = "lib";

	private static final String INSTCAS_JAR = "instcas.jar";

	private static final String WAS_HOME = "WAS_HOME";

	private static final String WAS_INSTALL_ROOT = "was.install.root";
	
	private static final String PRODUCT_ID = "WS_CMT_PRODUCT_TYPE";
	
	private static final String UNINSTALL_DIR_PATH = "uninstallDirPath";

	/* (non-Javadoc)
	 * @see com.ibm.ws.install.configmanager.ijc.IJC#execute()
	 */
	public boolean execute() {

		String methodName = "execute()";

		// Starts false so that any exception thrown by invokeWSProfile makes execute report
		// failure.
		boolean result = false;

		try {

			result = invokeWSProfile();

		} catch (Exception e) {
            LOGGER.throwing(this.getClass().getName(), methodName, e);
            LoggingPlugin.logException(1, this.getClass().getName(), methodName, e.getMessage(), e);
		}

		return result;

	}

	private boolean invokeWSProfile() throws IOException, InterruptedException,
			SecurityException, ParserConfigurationException, SAXException,
			URISyntaxException, NIFException {

		String methodName = "invokeWSProfile";

		String wasHome = ArgumentValueFetcher.getArgumentValue(WAS_HOME);

		String wasInstallRoot = ArgumentValueFetcher
				.getArgumentValue(WAS_INSTALL_ROOT);

		String productID = ArgumentValueFetcher.getArgumentValue(PRODUCT_ID);
		
        // nothing to do when no WAS product is found at the install location
		if (FEPProductUtils.getWASProductInfoByInstallLocation(wasHome, null) == null)	
			   return true; // success
		
		// Non-Windows runs unaugmentation in-process and skips the child JVM entirely.
		if (!PlatformConstants.isCurrentPlatformWindows()) {

			return UninstallProfileHandler.unaugmentProfiles(wasHome,
					wasInstallRoot, productID) == 0;
		}

		String instcasJar = ArgumentValueFetcher
				.getArgumentValue(UNINSTALL_DIR_PATH).concat(File.separator)
				.concat(LIB).concat(File.separator).concat(INSTCAS_JAR);

		String classpath = System.getProperty("java.class.path").concat(
				File.pathSeparator).concat(instcasJar);

		// This joined string is only logged. The launch below passes an array, so a path
		// containing spaces stays one argument.
		String cmd = JAVA_CMD
				.concat(" -cp ")
				.concat(classpath)
				.concat(" ")
				.concat(UninstallProfileHandler.class.getName())
				.concat(" ")
				.concat(wasHome)
				.concat(" ")
				.concat(wasInstallRoot)
				.concat(" ")
				.concat(productID);

		LOGGER.info(cmd);
		LoggingPlugin.logMessage(3, this.getClass().getName(), methodName, cmd);

		Process process = Runtime.getRuntime().exec(
				new String[] { JAVA_CMD, "-cp", classpath,
						UninstallProfileHandler.class.getName(), wasHome,
						wasInstallRoot, productID });

		final BufferedReader err = new BufferedReader(new InputStreamReader(
				process.getErrorStream()));

		BufferedReader in = new BufferedReader(new InputStreamReader(process
				.getInputStream()));

		// Stderr is drained on its own thread while this thread reads stdout. Reading them one
		// after the other could let the unread pipe fill and stall the child.
		Thread errorHandler = new Thread() {
			public void run() {
				String errLine = null;

				try {
					while ((errLine = err.readLine()) != null) {
						System.err.println("UninstallProfileHandler.err: "
								+ errLine);
						LOGGER.severe(errLine);
						LoggingPlugin.logMessage(1, 
								this.getClass().getName(), methodName, errLine);
					}
				} catch (IOException e) {
					System.err
							.println("UninstallProfileHandler.errorHandler");
					e.printStackTrace(System.err);
				}
			}
		};

		errorHandler.start();

		String inputLine = null;

		while ((inputLine = in.readLine()) != null) {
			System.out.println("UninstallProfileHanler.out: " + inputLine);

			LOGGER.info(inputLine);
			LoggingPlugin.logMessage(3, this.getClass().getName(), methodName, inputLine);
		}

		// The stdout loop ends only when the child closes its output. The join then waits for the
		// stderr reader to finish before that stream is closed.
		in.close();

		try {
			errorHandler.join();
		} catch (InterruptedException e) {
			e.printStackTrace(System.err);

		}

		err.close();

		// Called after both streams are drained. The child's exit code 0 is the only success.
		return process.waitFor() == 0;

	}

	/* (non-Javadoc)
	 * @see com.ibm.ws.install.configmanager.ijc.IJC#getOutput()
	 */
	public String getOutput() {

		return EMPTY;

	}

	/* (non-Javadoc)
	 * @see com.ibm.ws.install.configmanager.ijc.IJC#getErrorOutput()
	 */
	public String getErrorOutput() {

		return EMPTY;

	}

}
