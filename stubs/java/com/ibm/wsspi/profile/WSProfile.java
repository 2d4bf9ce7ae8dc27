// Stand-in for the profile tool's API: where a server install keeps its profile files.
package com.ibm.wsspi.profile;

import java.io.File;

public class WSProfile {

    /** WAS_HOME/properties/profileRegistry.xml */
    public static File getRegistryFile(String wasHome) {
        return new File(wasHome, "properties" + File.separator + "profileRegistry.xml");
    }

    /** Whether WAS_HOME/properties/wasprofile.properties exists. */
    public static boolean isWasprofilePropertiesAvailable(String wasHome) {
        return new File(wasHome, "properties" + File.separator + "wasprofile.properties").exists();
    }
}
