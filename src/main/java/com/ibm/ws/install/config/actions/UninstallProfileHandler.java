/*
 * Unaugments profiles during product uninstall by running the invokeactions script once per
 * profile template path of a product, each run in a separate process with -unaugmentAll arguments,
 * and folding each run's return code into one overall result. unaugmentProfiles sets WAS_HOME and
 * was.install.root, adds runtime jars to the classpath, then checks that wasprofile.properties and
 * the profile registry exist before touching any template. Each run gets a
 * RemoteActionListenThread whose local port is passed as the last script argument. createArgs
 * prepends the script path chosen once in the static initializer.
 */
package com.ibm.ws.install.config.actions;

import com.ibm.ws.install.configmanager.launcher.ArgumentValueFetcher;
import com.ibm.ws.install.ni.framework.os.ExecEngine;
import com.ibm.ws.install.ni.framework.os.PlatformConstants;
import com.ibm.ws.install.ni.framework.utils.ClassPathModifier;
import com.ibm.ws.install.ni.framework.utils.ProfileUtils;
import com.ibm.wsspi.profile.WSProfile;
import com.ibm.wsspi.profile.WSProfileException;

import java.io.File;
import java.util.Vector;

public class UninstallProfileHandler {

    private static final String WAS_HOME                            = "WAS_HOME";
    private static final String WAS_INSTALL_ROOT                    = "was.install.root";
    private static final String RUNTIME_JAR                         = "plugins/com.ibm.ws.runtime.jar";
    private static final String RUNTIME_DIST_JAR                    = "plugins/com.ibm.ws.runtime.dist.jar";
    private static final String DASH_UNAUGMENT_ALL                  = "-unaugmentAll";
    private static final String DASH_TEMPLATEPATH                   = "-templatePath";
    private static final String DASH_UNAUGMENT_DEPENDENTS           = "-unaugmentDependents";

    /**
     * Evaluates to 18,000,000 and is handed to ExecEngine as the timeout for every script run.
     */
    private static final int N_TIMEOUT = 1800 * 10000;

    private static String invokeActions = null;
     

    static {
        // Relative path built with File.separator; createArgs resolves it against WAS_HOME.
        String INVOKE_ACTIONS_PATH = "properties".concat(File.separator)
                                                 .concat("version").concat(File.separator)
                                                 .concat("nif")
                                                 .concat(File.separator).concat("config")
                                                 .concat(File.separator).concat("script")
                                                 .concat(File.separator).concat("invokeactions");

        // Windows gets the .bat script, OS/400 the bare name, every other platform the .sh script.
        if (PlatformConstants.isCurrentPlatformWindows()) {
            invokeActions = (INVOKE_ACTIONS_PATH).concat(".bat");
        } else if (PlatformConstants.isCurrentPlatformOS400()) {
            invokeActions = (INVOKE_ACTIONS_PATH);
        } else {
            invokeActions = (INVOKE_ACTIONS_PATH).concat(".sh");
        }
    }

    public static void main(String[] args) {
        // Needs at least three arguments (WAS_HOME, was.install.root, product ID), otherwise
        // indexing throws; the exit code is the 0/1/2 result.
        System.exit(unaugmentProfiles(args[0],
                                      args[1],
                                      args[2]));
    }

    /**
     * Returns 0 when everything succeeded, when validation fails, or when no template paths are
     * found; 2 when some run returned 2 and none failed; 1 on any failure or exception.
     */
    public static int unaugmentProfiles(String wasHome, String wasInstallRoot, String productID) {

        System.out.println("UninstallProfileHandler started");
        System.out.println("WAS_HOME: " + wasHome);
        System.out.println("was.install.root: " + wasInstallRoot);
        System.out.println("product ID: " + productID);

        //Set WAS_HOME and was.install.root as System properties.
        System.setProperty(WAS_HOME, wasHome);
        // Both properties are set before the classpath changes and before any WSProfile or
        // ProfileUtils call.
        System.setProperty(WAS_INSTALL_ROOT, wasInstallRoot);

        int result = 0;
        try {
            // add all needed Jar and/or dir to the classpath
            ClassPathModifier.addURLToClassPath(new File(wasHome, RUNTIME_JAR).toURI().toURL());
            // The runtime jars are added before validation and template lookup run.
            ClassPathModifier.addURLToClassPath(new File(wasHome, RUNTIME_DIST_JAR).toURI().toURL());

            // The && short-circuits, so the registry is checked only when wasprofile.properties is
            // available; if either check fails the loop is skipped and result stays 0.
            if (validatePropertiesExist(wasHome) && validateRegistryExists(wasHome)) {
                //Get the template paths for this product
                String[] templatePaths = ProfileUtils.getProfileTemplatePaths(wasHome, productID);

                // templatePaths is an array
                // We invoke unaugmentAll on each template path found

                for (int i = 0; i < templatePaths.length; i++) {
                    // Call unaugmentAll for each template path 
                    System.out.println("Uninstaller is calling unaugmentAll with: " + templatePaths[i]);
    
                    // This inner try keeps one failing template from stopping the loop: result
                    // becomes 1 and the next template is still processed.
                    try {
                        // Create the arg list vector
                        Vector<String> vsWSProfileArgs = new Vector<String>(); 
    
                        vsWSProfileArgs.add(DASH_UNAUGMENT_ALL);
                        vsWSProfileArgs.add(DASH_TEMPLATEPATH);
                        vsWSProfileArgs.add(templatePaths[i]);
    
                        //Unaugment dependents is set to true.
                        vsWSProfileArgs.add(DASH_UNAUGMENT_DEPENDENTS);
                        vsWSProfileArgs.add(Boolean.TRUE.toString());
    
                        System.out.println("Uninstaller is invoking WSProfile " + vsWSProfileArgs.toString());

                        int rc = 0;

                        
                        // Created before createArgs so its port is known, and started before the
                        // process is launched.
                        RemoteActionListenThread listeningThread = new RemoteActionListenThread();
                        // add port number as an argument
                        vsWSProfileArgs.add(String.valueOf(listeningThread.getLocalPort()));
                        // Mutates and returns the same vector, inserting the script path at index
                        // 0, giving e.g. [script, -unaugmentAll, -templatePath, path,
                        // -unaugmentDependents, true, port].
                        Vector v = createArgs(vsWSProfileArgs);
                        listeningThread.start();
                        rc = invokeProfileInNewProcess(v);
                        
                        // A 1 always wins over a 2: return codes 2, 0, 1 give result 2, then 2,
                        // then 1. Codes other than 1 and 2 leave result unchanged.
                        if (rc == 1) {
                            System.err.println("unaugmentAll failed for " + templatePaths[i]);
                            result = 1;
                        } else if (rc == 2) {
                            if (result != 1) result = 2;
                        }
                    } catch(Exception e) {
                         e.printStackTrace(System.err);
                         result = 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            result = 1;
        }

        return result;
    }

    private static Vector createArgs(Vector<String> args) {
        // The WAS_HOME here comes from ArgumentValueFetcher, not from the wasHome parameter of
        // unaugmentProfiles.
        String wasHome = ArgumentValueFetcher.getArgumentValue(WAS_HOME);
        String commandPath = new File(wasHome, invokeActions).getAbsolutePath();
        args.add(0,commandPath);
        return args;

    }

    /**
    * Invokes WSProfile in a new process through the invokeActions script.
    *
    * @param vParam
    */
    private static int invokeProfileInNewProcess(Vector vParam) {         
   
        ExecEngine execEngine=new ExecEngine();
        // The return code and captured output are read from the engine only after this call.
        execEngine.executeIncomingArguments(vParam, N_TIMEOUT);
        
        int nReturnCode = execEngine.getProcessRetCode();
 
        System.out.println("Remote action process - ReturnCode: " + nReturnCode);
        System.out.println("Remote action process - StdOut: " + execEngine.getProcessStdOut());
        System.out.println("Remote action process - StdErr: " + execEngine.getProcessStdErr());
        return nReturnCode;
    }

    private static boolean validateRegistryExists(String wasHome) throws WSProfileException {
        System.out.println("validateRegistryExists()");
        // A null registry file is treated the same as a missing one.
        File registryFile = WSProfile.getRegistryFile(wasHome);

        if (registryFile != null && registryFile.exists()) {
            System.out.println("profileRegistry file exists: " + registryFile.exists());
            return true;
        } else {
            // Prints false in both the null and the missing-file case.
            System.out.println("profileRegistry file exists: " + (registryFile != null && registryFile.exists()));
            return false;
        }

    }

    private static boolean validatePropertiesExist(String wasHome) throws WSProfileException {
        System.out.println("validatePropertiesExist()");

        // False here makes unaugmentProfiles skip all unaugmentation for this WAS_HOME.
        if (WSProfile.isWasprofilePropertiesAvailable(wasHome)) {
            System.out.println("wasprofile.properties available for WAS_HOME: " + wasHome);
            return true;
        } else {
            System.out.println("wasprofile.properties unavailable for WAS_HOME [" + wasHome
                                            + "]. Unaugmentation under this WAS_HOME cannot be detected.");
            return false;
        }
    }

}
