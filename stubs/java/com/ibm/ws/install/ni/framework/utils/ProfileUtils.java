// Stand-in for the install framework's profile helpers: a product's profile templates are the
// folders in WAS_HOME/profileTemplates/<product ID in lower case>.
package com.ibm.ws.install.ni.framework.utils;

import java.io.File;
import java.util.Arrays;

public class ProfileUtils {

    /** The absolute paths of the product's template folders, sorted by name; empty when none. */
    public static String[] getProfileTemplatePaths(String wasHome, String productID) {
        File[] templates = new File(new File(wasHome, "profileTemplates"), productID.toLowerCase()).listFiles(File::isDirectory);
        if (templates == null) return new String[0];
        Arrays.sort(templates);
        String[] paths = new String[templates.length];
        for (int i = 0; i < templates.length; i++) paths[i] = templates[i].getAbsolutePath();
        return paths;
    }
}
