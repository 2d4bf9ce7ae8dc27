// Stand-in for the installer's password masker, for argument lists that are logged.
package com.ibm.ws.install.ni.ismp.utils;

import java.util.Vector;

public class PasswordMaskerUtil {

    /**
     * A copy of args in which the value after each option whose name holds "password", in any
     * case, reads ********. args is left as it is.
     */
    public static Vector maskPasswords(Vector args) {
        Vector masked = new Vector(args);
        for (int i = 0; i + 1 < masked.size(); i++) {
            String arg = String.valueOf(masked.elementAt(i));
            if (arg.startsWith("-") && arg.toLowerCase().contains("password")) masked.set(++i, "********");
        }
        return masked;
    }
}
