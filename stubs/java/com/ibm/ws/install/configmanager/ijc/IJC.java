// Stand-in for the installer configuration manager's action interface: the host creates each
// action, calls execute() and then reads its output and error output.
package com.ibm.ws.install.configmanager.ijc;

public interface IJC {

    boolean execute();

    String getOutput();

    String getErrorOutput();
}
