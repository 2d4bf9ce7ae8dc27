package com.ibm.ws.install.config.actions;

import com.ibm.ws.install.configmanager.ConfigManager;
import com.ibm.ws.install.configmanager.logging.LoggerFactory;
import com.ibm.ws.install.ni.framework.logging.LoggingPlugin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Listens for an installing/un-installing profile action
 */
public class RemoteActionListenThread extends Thread
{
    /**
     * Logs under the InstallInvokeWSProfileConfigAction logger, so listener output sits with that
     * action's messages.
     */
    private static final Logger LOGGER = LoggerFactory.createLogger(InstallInvokeWSProfileConfigAction.class);

	private ServerSocket serverSocket = null;

    /**
     * Port 0 lets the OS pick a free port. Binding here lets the caller pass the port to the child
     * before the thread starts.
     */
    public RemoteActionListenThread() throws IOException {
        //listen on a random port
        serverSocket = new ServerSocket(0);
    }

    /**
     * 
     * @return port on which the server socket is listening
     */
    public int getLocalPort(){
        return serverSocket.getLocalPort();
    }

    /**
     * Serves a single connection. Each message is a UTF action name followed by two ints, the
     * action number and the total. The name "remoteActionDone" ends the stream and carries no
     * ints. accept has no timeout, so the thread waits until the child connects.
     */
    public void run() {
    	
    	// The class name and method
    	String className = this.getClass().getName();
    	String methodName = "run()";
    	
    	try {	
            // wait forever for the connection from the profile process
            Socket socket = serverSocket.accept();
            
            DataInputStream in = new DataInputStream(socket.getInputStream());

            String actionName = null;
            int actionNumber = 0;
            int totalActions = 0;
            //keep reading until we hear the last action
            try {
                while (true) {
                    
                    // Grab the action name
                    actionName = in.readUTF();
    
                    // Break out if this is the last one
                    if(actionName.equals("remoteActionDone")){
                        in.close();
                        break;                        
                    }
    
                    // Grab the action number and total action count
                    actionNumber = in.readInt();
                    totalActions = in.readInt();
    
                    // Broadcast the launch of the next action
                    ConfigManager.broadcastActionLaunch(actionName, actionNumber, totalActions);                    
                   
                }
            } catch (IOException e1) {
                // A stream ending before "remoteActionDone" arrives here as an IOException. It is
                // only logged, and the streams are still closed.
                LOGGER.throwing(className, methodName, e1);
                LoggingPlugin.logException(1, className, methodName, e1.getMessage(), e1);
            }
            try {
				in.close();
			} catch (IOException e) {
                LOGGER.throwing(className, methodName, e);
                LoggingPlugin.logException(1, className, methodName, e.getMessage(), e);
			}
            try {
				socket.close();
			} catch (IOException e) {
                LOGGER.throwing(className, methodName, e);
                LoggingPlugin.logException(1, className, methodName, e.getMessage(), e);
			}
    	
    	} catch (IOException e2) {
            LOGGER.throwing(className, methodName, e2);
            LoggingPlugin.logException(1, className, methodName, e2.getMessage(), e2);
    	} finally {	
	    	try {
				// Closed in finally so the port is released even when accept fails.
				serverSocket.close();
			} catch (IOException e) {
                LOGGER.throwing(className, methodName, e);
                LoggingPlugin.logException(1, className, methodName, e.getMessage(), e);
			}    	
    	}
    }
}
