/*
 * Drains the OutputBuffer onto the persistent socket's writer, one packet per line, flushing after
 * each. A write failure marks that packet in error and ends the loop, and so does an interrupt.
 * Either way the thread then calls connectionHandler.disconnect, which is how a broken link
 * reaches the reconnect logic.
 */
package network.persistent;

import gui.GUI;

import java.io.BufferedWriter;
import java.io.IOException;

import network.ConnectionHandler;
import network.OutputBuffer;

public class PersistentWriter extends Thread {

    private BufferedWriter writer;
    private OutputBuffer outputBuffer;
    private ConnectionHandler connectionHandler;
    private GUI gui;
    
    
    public PersistentWriter(BufferedWriter writer, OutputBuffer outputBuffer, ConnectionHandler connectionHandler, GUI gui) {
        super("PersistentWriter");
        this.writer = writer;
        this.outputBuffer = outputBuffer;
        this.connectionHandler = connectionHandler;
        this.gui = gui;
    }
    
    public void run() {
        while (true) {
            OutputBuffer.Packet packet = null;
            try {
                packet = outputBuffer.get();
                writer.write(packet.getXml());
                writer.newLine();
                writer.flush();
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                if (packet != null) packet.setHasError(gui);
                break;
            }
        }
        connectionHandler.disconnect();
    }
    
}
