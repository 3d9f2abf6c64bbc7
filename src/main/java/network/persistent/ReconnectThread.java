/*
 * Retries connectionHandler.connect up to five times, two seconds apart, stopping early on success
 * or interrupt. If no attempt succeeded, it logs the failure and calls disconnectWithoutReconnect
 * to shut down fully.
 */
package network.persistent;

import gui.GUI;

import network.ConnectionHandler;

public class ReconnectThread extends Thread {

    private static final int MAX_TRIES = 5;
    private ConnectionHandler connectionHandler;
    private GUI gui;
    
    public ReconnectThread(ConnectionHandler connectionHandler, GUI gui) {
        super("ReconnectThread");
        this.connectionHandler = connectionHandler;
        this.gui = gui;
    }
    
    public void run() {
        boolean success = false;
        int i = 0;
        while (i < MAX_TRIES && !isInterrupted()) {
            gui.logSystemMessage("Trying to reconnect, try " + (i+1) + " of " + MAX_TRIES + "...");
            success = connectionHandler.connect();
            if (success) {
                break;
            }
            // Checked after connect as well, since an interrupt during a blocking connect attempt
            // only sets the flag.
            if (isInterrupted()) {
                break;
            }
            try {
                Thread.sleep(2000);
                // The counter grows only after a full sleep, so an interrupted sleep leaves the
                // loop without counting a try.
                i++;
            } catch (InterruptedException e) {
                break;
            }
        }
        // Also reached after an interrupt, because success stays false.
        if (!success) {
            gui.logErrorMessage("Failed to reconnect");
            connectionHandler.disconnectWithoutReconnect();
        }
    }
}
