// Stand-in for the install framework's checked exception.
package com.ibm.ws.install.ni.framework;

public class NIFException extends Exception {

    public NIFException(String message) {
        super(message);
    }
}
