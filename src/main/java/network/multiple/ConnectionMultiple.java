/*
 * Sends each packet over a connection of its own. connect starts the local server and a
 * MultipleWriter thread that drains a shared OutputBuffer, and sendPacket only queues. The
 * connected flag makes a second disconnect a no-op.
 */
package network.multiple;

import activity.ActivityManager;
import activity.IdRegister;

import gui.GUI;

import network.Connection;
import network.ConnectionHandler;
import network.OutputBuffer;
import network.PacketHandler;
import network.SupervisionHandler;

public class ConnectionMultiple extends Connection {

    private boolean connected;
    private OutputBuffer outputBuffer;
    
    
    public ConnectionMultiple(PacketHandler packetHandler, IdRegister idRegister, ActivityManager activityManager, GUI gui, SupervisionHandler supervisionHandler, ConnectionHandler connectionHandler) {
        super(packetHandler, idRegister, activityManager, gui, supervisionHandler, connectionHandler);
        connected = false;
    }
    
    
    /**
     * No socket is opened here, since the writer opens one for each packet, so this always reports
     * success.
     */
    public boolean connect() {
        startServer();
        outputBuffer = new OutputBuffer(gui);
        MultipleWriter writer = new MultipleWriter(this, outputBuffer, gui, packetHandler, idRegister);
        writer.start();
        gui.setConnected(host + ":" + serverPort, ConnectionType.MULTIPLE);
        connected = true;
        return true;
    }
    
    
    /**
     * This connection type keeps no reconnect state, so both ways of disconnecting take the same
     * path.
     */
    public void disconnectWithoutReconnect() {
        disconnect();
    }
    
    
    public void disconnect() {
        if (!connected) return;
        outputBuffer.close();
        stopServer();
        gui.setDisconnected();
        connected = false;
    }

    
    public void sendPacket(OutputBuffer.Packet packet) {
        outputBuffer.put(packet);
    }

    
}
