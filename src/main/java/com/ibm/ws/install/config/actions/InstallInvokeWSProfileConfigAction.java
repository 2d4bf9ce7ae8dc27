package com.ibm.ws.install.config.actions;

import com.ibm.ws.install.configmanager.ijc.IJC;
import com.ibm.ws.install.configmanager.launcher.ArgumentValueFetcher;
import com.ibm.ws.install.configmanager.logging.LoggerFactory;
import com.ibm.ws.install.ni.framework.logging.LoggingPlugin;
import com.ibm.ws.install.ni.framework.os.ExecEngine;
import com.ibm.ws.install.ni.framework.os.PlatformConstants;
import com.ibm.ws.install.ni.ismp.actions.WSGlobalInstallConstants;
import com.ibm.ws.install.ni.ismp.utils.PasswordMaskerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an array of arguments to send to WSProfile based on properties in
 * WSGlobalInstallConstants
 *
 * <br><br>
 *
 * WARNING:<br>
 * Property names that this class deals with are all of the property names in
 * the set of properties that start with PROF_ (ie: PROF_enableAdminSecurity).
 * The code removes the PROF_ and preceeds the specified property with a hyphen.
 * So, for example, if we have PROF_enableAdminSecurity defined with a value of
 * true, the argument "-enableAdminSecurity true" is passed to WSProfile
 * <br><br>
 */
public class InstallInvokeWSProfileConfigAction implements IJC
{
	/**
	 * Relative path of the script that launches profile processes; createArgs resolves it against
	 * WAS_HOME. Windows uses the .bat form and other platforms the .sh form.
	 */
	private static String invokeActions =null;
	static{
		String INVOKE_ACTIONS_PATH = "properties"
				.concat(File.separator).concat("version").concat(File.separator)
				.concat("nif").concat(File.separator).concat("config")
				.concat(File.separator).concat("script").concat(File.separator)
				.concat("invokeactions");

		if (PlatformConstants.isCurrentPlatformWindows()) {
			invokeActions = INVOKE_ACTIONS_PATH.concat(".bat");
		} else {
			invokeActions = INVOKE_ACTIONS_PATH.concat(".sh");
		}

	}

    /**  String identifying the prefix to append to install memento keys */
    public static final String S_WSPROFILE_ARG_PREFIX_KEY = "PROF_";

    /** Key used to look up item in ArgumentValue Fetcher */
    private static final String S_WAS_HOME = "WAS_HOME";
    private static final String S_STAND_ALONE = "standAlone";
    private static final String S_DEPLOYMENT_MANAGER = "deploymentManager";
    private static final String S_CELL = "cell";
    private static final String S_CUSTOM = "custom";    
    private static final String S_PROFILE_TYPE = "profileType";
    private static final String S_FEDERATE_LATER = "federateLater";
    private static final String S_PROF_ENABLE_ADMIN_SECURITY = S_WSPROFILE_ARG_PREFIX_KEY + "enableAdminSecurity";
    private static final String S_PROF_ADMIN_USER_NAME = S_WSPROFILE_ARG_PREFIX_KEY + "adminUserName";
    private static final String S_PROF_ADMIN_PASSWD = S_WSPROFILE_ARG_PREFIX_KEY + "adminPassword";
	private static final String S_PROF_DMGR_ADMIN_USERNAME = S_WSPROFILE_ARG_PREFIX_KEY + "dmgrAdminUserName";
	private static final String S_PROF_DMGR_ADMIN_PASSWD = S_WSPROFILE_ARG_PREFIX_KEY + "dmgrAdminPassword";
    private static final String S_PROF_SAMPLES_PASSWORD = S_WSPROFILE_ARG_PREFIX_KEY + "samplesPassword";
    private static final String S_PROF_WIN_SERVICE_CHECK = S_WSPROFILE_ARG_PREFIX_KEY + "winserviceCheck";    
    private static final String S_SAMPLE_SELECTED = "samplesSelected";    
    
    /** String used to pass array of arguments to WSProfile */
    private static final String S_DASH_CREATE = "-create";
    private static final String S_INVOKEWSPROFILE_METHOD = "invokeWSProfile()";

    /** String to be prepended to each key name */
    private static final String S_MINUS = "-";
    
    /** Empty string, used when no output or error messages are present */
    private static final String S_EMPTY = "";

    /** Boolean true */
    private static final String S_TRUE = "true";
    
    /**
     * Each augmentation entry is passed as "-augment" followed by that entry's own options.
     */
    private static final String PARAMETER_AUGMENT = "-augment";
    
    private static final String VALUE_DELIMITER = "'"; // single quote
    
    /** An option starts only at the start of the entry or after white space. */
    private static final String PARAMETER_PATTERN = "(?<!\\S)-\\S+";
    
    /**
     * A value is either a run of characters with no quote or whitespace, or a quoted span. The
     * quoted alternative is greedy and runs to the last quote in the text it scans. For "a 'b c'
     * d" the tokens are a, 'b c' and d.
     */
    private static final String VALUE_PATTERN = "[^" + VALUE_DELIMITER + "\\s]+|" + VALUE_DELIMITER + ".+" + VALUE_DELIMITER;
    
    /**
     * 1000 * 60 * 300 = 18,000,000, the timeout handed to ExecEngine for each profile process.
     */
    private static final int N_TIMEOUT = 1000 * 60 * 300;
    
    private static final Logger LOGGER = LoggerFactory.createLogger(InstallInvokeWSProfileConfigAction.class);
    
    /**
     * Constructor
     */
    public InstallInvokeWSProfileConfigAction() {
    }

    /**
     * This method invokes WSProfile to create the default profile.
     * 
     * @see com.ibm.ws.install.configmanager.ijc.IJC#execute()
     * 
     * @return boolean true if no errors encountered while running
     * InstallInvokeWSProfileConfigAction (invokeWSProfile())
     */
    public boolean execute() {
        
        String methodName = "execute()";
        boolean successCreation = true;
        boolean successAugmentation = true;
        // Profile work runs only for these four profile types. Any other type returns true without
        // launching anything.
        if(ArgumentValueFetcher.getArgumentValue(S_PROFILE_TYPE).equals(S_STAND_ALONE) ||
           ArgumentValueFetcher.getArgumentValue(S_PROFILE_TYPE).equals(S_CELL) ||
           ArgumentValueFetcher.getArgumentValue(S_PROFILE_TYPE).equals(S_DEPLOYMENT_MANAGER) ||
           ArgumentValueFetcher.getArgumentValue(S_PROFILE_TYPE).equals(S_CUSTOM))           
        {	    	
        		try
                {
                    // create the profiles
                    successCreation = invokeWSProfile();
                    // if the augment data exists, process the list of items
                    if (WSGlobalInstallConstants.getAugmentData() != null) {
                        // Augmentation runs only when augment data is present, and it runs even
                        // when no profile was created.
                        successAugmentation = augmentProfiles();
                    }
                }
                catch (IOException e)
                {
                    LOGGER.throwing(this.getClass().getName(), methodName, e);
                    LoggingPlugin.logException(1, this.getClass().getName(), methodName, e.getMessage(), e);
                    return false;
                }		
        }
        // Both flags start true, so a step that was skipped counts as success.
        return  (successCreation && successAugmentation);
    }
    
    /**
     * Adds each value found in the text to parameters, stripping one pair of enclosing single
     * quotes, so 'b c' is added as b c.
     */
    private static void processValues(Vector<String> parameters, String values, Pattern pattern) {
        Matcher matcher = pattern.matcher(values);
        while(matcher.find()) {
            String value = matcher.group();
            if(value.startsWith(VALUE_DELIMITER) && value.endsWith(VALUE_DELIMITER)) value = value.substring(1, value.length() - 1);
            parameters.add(value);
        }
    }
	/**
     * Augment the profiles specified in the profileAugmentTemplates property
     */
    private boolean augmentProfiles() throws IOException {
        
        // The method variable
        boolean result = true;
        
        // Get the list of augmentation templates
        String[] augmentEntries = WSGlobalInstallConstants.getAugmentData();
        
        // Augment data specified.
        if (augmentEntries.length > 0) {    
        
            // One vector is reused for every entry. It is cleared at the end of each pass because
            // the port argument and createArgs add to it.
            Vector<String> parameters = new Vector<String>();
            
            Pattern parameterPattern = Pattern.compile(PARAMETER_PATTERN);
            Pattern valuePattern = Pattern.compile(VALUE_PATTERN);

            for (int i = 0; i < augmentEntries.length; i++) {                
                parameters.add(PARAMETER_AUGMENT);
                
                String augmentEntry = augmentEntries[i].trim();
                
                // Normalize the options        
                Matcher matcher = parameterPattern.matcher(augmentEntry);
                while(matcher.find()) {
                    // A fresh buffer per match makes appendReplacement yield only the text between
                    // the previous option and this one, which holds the previous option's values.
                    // Those values are therefore added ahead of the current option name. For
                    // "-templatePath '/opt/a b' -profileName p1" the result is -augment,
                    // -templatePath, /opt/a b, -profileName, p1.
                    StringBuffer sb = new StringBuffer();
                    matcher.appendReplacement(sb, "");
                    String values = sb.toString().trim();
                    if(values.length() > 0) processValues(parameters, values, valuePattern);
                    
                    parameters.add(matcher.group());
                }
                
                // Text after the last option holds that option's values.
                String values = matcher.appendTail(new StringBuffer()).toString().trim();
                if(values.length() > 0) processValues(parameters, values, valuePattern);
                       
                logPassingParameters(parameters, "augmentProfiles");
                int returnCode = 0;
    			// On OS/400 manageprofiles is run directly, with no listener thread, port argument
    			// or invokeactions script.
    			if (!System.getProperty("os.name", "none").equals("OS/400")) { 			
                    // create a listener to listen for activity from the new thread/profile process
                    RemoteActionListenThread listeningThread = new RemoteActionListenThread();
        
                    // pass the port
                    parameters.add(String.valueOf(listeningThread.getLocalPort()));
        
                    // The listener port is the last argument; createArgs then puts the script path
                    // at index 0.
                    Vector v = createArgs(parameters);
        
                    // The listener socket is bound in its constructor, so the port is valid before
                    // the thread starts. The thread is started before the process launches so
                    // progress messages are accepted while it runs.
                    logPassingParameters(v, S_INVOKEWSPROFILE_METHOD);
        
                    // start the listening thread
                    listeningThread.start();
        
                    // run the augmentation in a new process
                    returnCode = createProfileInNewProcess(v);
    			} else {
    				returnCode =  invokeWSProfileI5OS(parameters);
    			}										
                if (returnCode == 0) {
                    LOGGER.info("Profile augmentation succeeded");
                } else {
                    LOGGER.info("Profile augmentation failed, consult the manageprofiles log for details");
                    // One failed entry makes the whole augmentation report failure, but the
                    // remaining entries are still processed.
                    result = false;
                }
                parameters.clear();
            }
            
        }      
        return result;
    }

    /**
     * Returns empty string
     * 
     * @see com.ibm.ws.install.configmanager.ijc.IJC#getOutput()
     */
    public String getOutput()
    {
        return S_EMPTY;
    }

    /**
     * Returns empty string
     * 
     * @see com.ibm.ws.install.configmanager.ijc.IJC#getErrorOutput()
     */
    public String getErrorOutput()
    {
        return S_EMPTY;
    }

    /**
     * This method is responsible for actually creating the profiles. For every
     * key that starts with PROF_, it creates an argument string that complies
     * with the WSProfile creation format. It then passes that string to WSProfile
     * 
     * @return boolean true if no errors occurred while running WSProfile
     */
    private boolean invokeWSProfile() throws IOException
    {
        // Make sure key used to pass parameters is there
        // If not key valued pairs, nothing will be create and just return success.        
        Vector<String> vsWSProfileArgsFromProperties = buildWSProfileArgsFromProperties(WSGlobalInstallConstants.getCustomWSGlobalConstantsProperties());
        // With no PROF_ properties no profile is created, and this counts as success.
        if (vsWSProfileArgsFromProperties.isEmpty()) {
        	    return true;
        } else {
            // Add in the -create hardcoded argument
        	    Vector<String> vsWSProfileArgs = new Vector<String>();
            // "-create" comes first, ahead of the pairs built from PROF_ properties.
            vsWSProfileArgs.add(S_DASH_CREATE);
            vsWSProfileArgs.addAll(vsWSProfileArgsFromProperties);
            logPassingParameters(vsWSProfileArgs, S_INVOKEWSPROFILE_METHOD); 
            
    		int nReturnCode = 0;
    		if (!System.getProperty("os.name", "none").equals("OS/400")) {				 
		         // create a listener to listen for activity from the new thread/profile process
		         RemoteActionListenThread listeningThread = new RemoteActionListenThread();
        
	            // pass the port
	            vsWSProfileArgs.add(String.valueOf(listeningThread.getLocalPort()));
	             
	            // createArgs returns this same vector with the script path inserted at index 0.
	            Vector v = createArgs(vsWSProfileArgs);
	             
	            logPassingParameters(v, S_INVOKEWSPROFILE_METHOD);
	             
	            // start the listening thread
	            listeningThread.start();
	             
	            // if creating profile failed, return false
	            nReturnCode = createProfileInNewProcess(v);
    		} else {
    			nReturnCode = invokeWSProfileI5OS(vsWSProfileArgs);
    		}    		
        	
            return (nReturnCode == 0);
         } 
        }
    
	/**
	 * Runs WAS_HOME/bin/manageprofiles with the arguments passed as an array, so a value
	 * containing a space stays one argument. Standard error is merged into standard output, so
	 * neither pipe can fill and stall the tool. Any Throwable is logged and reported as exit code 1.
	 */
	int invokeWSProfileI5OS(Vector parms) {
		Vector<String> command = new Vector<String>(parms);
		command.add(0, ArgumentValueFetcher.getArgumentValue(S_WAS_HOME) + "/bin/manageprofiles");

		BufferedReader in = null;
		BufferedReader err = null;
		try {
		    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		    err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		    String line = null;
		    while ((line = in.readLine()) != null) {
		        LOGGER.info(line);
		    }
		    while ((line = err.readLine()) != null) {
				LOGGER.info(line);
		    }

		    // waitFor returns only after the process ends, so exitValue does not throw here.
		    p.waitFor();
		    return p.exitValue();
		} catch (Throwable t) {
			LOGGER.info("Error running manageprofiles: " + t.getMessage());
			return 1;
		} finally {
			try {
				if (in != null) in.close();
				if (err != null) err.close();
			} catch (IOException e) {
				LOGGER.info("Error closing manageprofiles output: " + e.getMessage());
			}
		}
	}

    /**
     * This is method will print out a list of parameters
     * being passed to the Profile creation tool
     * 
     * @param vsWSProfileArgs Vector containing all parameters to be passed
     * to Profile creation tool
     * @param method Name of the method used to generate the list
     */
	private void logPassingParameters(Vector vsWSProfileArgs, String method) {
        // Mask passwords
        Vector vsMaskedWSProfileArgs = PasswordMaskerUtil.maskPasswords(vsWSProfileArgs);
        // Both log sinks get the result of maskPasswords, never vsWSProfileArgs directly.
        LOGGER.info("Installer is passing the following paramters to WSProfile CLI "
                       + vsMaskedWSProfileArgs.toString()); 
        LoggingPlugin.logMessage(3, this.getClass().getName(), method, 
                "Installer is passing the following paramters to WSProfile CLI " + vsMaskedWSProfileArgs.toString());
	}

    /**
     * Synchronous call to the ExecEngine
     * 
     * @param vParam vector containing the WSProfile command and arguments
     * 
     */
    private int createProfileInNewProcess(Vector vParam) {
    	// Standard output and standard error are only logged. The caller decides success from the
    	// return code alone.
    	ExecEngine execEngine = new ExecEngine();
        execEngine.executeIncomingArguments(vParam, N_TIMEOUT);
        //Grab the return code
        int nReturnCode = execEngine.getProcessRetCode();

        // Add action status in install log for logging purpose
        LOGGER.info("Remote action process - ReturnCode: " + nReturnCode);
        LoggingPlugin.logMessage(3, this.getClass().getName(), "createProfileInNewProcess", 
                "WASProfileCLI Return Code: " + nReturnCode);
        LOGGER.info("Remote action process - StdOut: " + execEngine.getProcessStdOut());
        LoggingPlugin.logMessage(3, this.getClass().getName(), "createProfileInNewProcess", 
                "WASProfileCLI StdOut: " + execEngine.getProcessStdOut());
        LOGGER.info("Remote action process - StdErr: " + execEngine.getProcessStdErr());
        LoggingPlugin.logMessage(3, this.getClass().getName(), "createProfileInNewProcess", 
                "WASProfileCLI StdErr: " + execEngine.getProcessStdErr());
        
        // Return the status of CLI run
        return nReturnCode;
    }

    /**
     * Creates the argument vector to run the new thread
     * @return the arguments vector
     */
    private Vector createArgs(Vector<String> args) {

    	// Changes args in place and returns the same vector. The absolute script path, for example
    	// WAS_HOME/properties/version/nif/config/script/invokeactions.sh, is inserted at index 0.
    	String wasHome = ArgumentValueFetcher.getArgumentValue(S_WAS_HOME);

    	String commandPath = new File(wasHome, invokeActions).getAbsolutePath();

        args.add(0, commandPath);

        return args;
    }
    

    /**
     * Converts the properties that start with PROF_ and returns a vector of
     * arguments/values ready to be passed to WSProfile.jar to be used in
     * profile creation.   
     * 
     * @param propertiesToUse properties to search for PROF_ properties. 
     * @return Vector - the builder data commands to pass to WSProfile.jar
     */
    private Vector<String> buildWSProfileArgsFromProperties(Properties propertiesToUse) {
        
        // Enumeration of properties to traverse
        Enumeration enumerationPropNames = propertiesToUse.propertyNames();
                                
        // Current property name and value
        String sPropertyNameThis = null;        
        // Each kept PROF_x property becomes the pair "-x", value, so PROF_enableAdminSecurity=true
        // gives -enableAdminSecurity, true. propertyNames also yields defaults, and pairs follow
        // the Properties hash order.
        String sPropertyValueThis = null;
        
        // The this method argument vector variable
        Vector<String> vsWSProfileArgs = new Vector<String>();
        
        // Iterate the available property names
        while (enumerationPropNames.hasMoreElements()) {
            
            // Get the next property name
            sPropertyNameThis = enumerationPropNames.nextElement().toString();
            
            // Only build arguments for PROF_ properties
            if (sPropertyNameThis.startsWith(S_WSPROFILE_ARG_PREFIX_KEY) == true) {
                
                //Grab the value of the property and see if it's value is true/false
                sPropertyValueThis = propertiesToUse.getProperty(sPropertyNameThis);
                
                //Skip federateLater unless it is set to true
                if ((sPropertyNameThis.trim()).endsWith(S_FEDERATE_LATER) && Boolean.valueOf(sPropertyValueThis) == Boolean.FALSE)
                {
                    	// Boolean.valueOf returns the shared Boolean.FALSE for anything but "true"
                    	// (ignoring case), so == compares exactly. federateLater is dropped unless
                    	// its value is "true", and the name match is a case-sensitive suffix on
                    	// the trimmed name.
                    	continue;
                }
                
                // Check if skip of admin security username and passwords
                if (skipAdminSecurityProperty(sPropertyNameThis.trim())) {
                    continue;                       
                }
                
                // check if user selected samples, but not security
                if (skipSamplePasswordProperty(sPropertyNameThis.trim())) {
                    continue;
                }

                // check if DmgrAdminName or DmgrAdminPassword is empty string.
				if (isDmgrUserOrPasswordEmpty(sPropertyNameThis.trim(), sPropertyValueThis)){
					continue;
				}
                
                // on non-Windows platforms, skip the PROF_winserviceCheck property.
                if(isWinServiceCheck(sPropertyNameThis.trim()))
                 {
                     continue;
                 }
                 
                // Add the argument to the vector
                vsWSProfileArgs.add(S_MINUS + sPropertyNameThis.substring(S_WSPROFILE_ARG_PREFIX_KEY.length()));
                vsWSProfileArgs.add(sPropertyValueThis);
            }
        }
        
        // Return the vector
        return vsWSProfileArgs;        
    }

    
    /**
     * True for an empty or blank dmgr admin user name or password, with the name matched ignoring
     * case. Such pairs are left out rather than passed empty.
     */
    private boolean isDmgrUserOrPasswordEmpty(String sProperty, String sValue) {
		if (sProperty.equalsIgnoreCase(S_PROF_DMGR_ADMIN_USERNAME) && (sValue.trim().equals(S_EMPTY))) {
				return true;
		} else if (sProperty.equalsIgnoreCase(S_PROF_DMGR_ADMIN_PASSWD) && (sValue.trim().equals(S_EMPTY))) {
				return true;
		}
		return false;
	}

	/**
	 * Only off Windows is PROF_winserviceCheck dropped; on Windows it is always passed.
	 */
	private boolean isWinServiceCheck(String sProperty){
    	if(!PlatformConstants.isCurrentPlatformWindows()){
        		if(sProperty.equalsIgnoreCase(S_PROF_WIN_SERVICE_CHECK)){
                return true;
        		}
    		}	
    		return false;
    	}
    
    /**
     * When PROF_enableAdminSecurity is anything but "true", including absent, the admin user name
     * and password are dropped.
     */
    private boolean skipAdminSecurityProperty(String sProperty) {
        
        // See if we skip admin security properties, based on PROF_enableAdminSecurity
        if (Boolean.valueOf(WSGlobalInstallConstants.getCustomProperty(S_PROF_ENABLE_ADMIN_SECURITY)) == Boolean.FALSE){
            // Skip of admin security username and password, if admin security not specified
            if (sProperty.equalsIgnoreCase(S_PROF_ADMIN_USER_NAME)) {
                return true;
            }
            else if (sProperty.equalsIgnoreCase(S_PROF_ADMIN_PASSWD)) {
                return true;
            }
        }
        return false;
            
    }
    
    /**
     * The samples password is kept only when admin security is "true" and samplesSelected equals
     * "true" ignoring case.
     */
    private boolean skipSamplePasswordProperty(String sProperty) {        
        if (sProperty.equalsIgnoreCase(S_PROF_SAMPLES_PASSWORD)) {
            // Skip if samples password if admin security not enabled or samples not selected
            if (Boolean.valueOf(WSGlobalInstallConstants.getCustomProperty(S_PROF_ENABLE_ADMIN_SECURITY)) == Boolean.FALSE 
                || WSGlobalInstallConstants.getCustomProperty(S_SAMPLE_SELECTED).equalsIgnoreCase(S_TRUE) == false) {
                return true;
            }
        }
        return false;
    }
}
