// Stand-in for the installer's global constants: its custom properties are here the Java
// system properties.
package com.ibm.ws.install.ni.ismp.actions;

import java.util.Properties;

public class WSGlobalInstallConstants {

    public static Properties getCustomWSGlobalConstantsProperties() {
        return System.getProperties();
    }

    /** The property's value, or "" when it is unset. */
    public static String getCustomProperty(String key) {
        return System.getProperty(key, "");
    }

    /**
     * The entries of profileAugmentTemplates, split on ';', such as
     * "-templatePath '/opt/a b' -profileName p1"; null when the property is unset.
     */
    public static String[] getAugmentData() {
        String data = System.getProperty("profileAugmentTemplates");
        return data == null ? null : data.split(";");
    }
}
