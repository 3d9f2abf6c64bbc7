/*
 * Holds one TCP socket. A NetworkReader feeds replies to InputHandler, and a PersistentWriter
 * drains the OutputBuffer onto the socket, after which the local server is started. The connected
 * and doReconnect flags choose one of three paths in disconnect. PersistentWriter calls
 * connectionHandler.disconnect when its loop ends. ReconnectThread calls connect, and calls
 * disconnectWithoutReconnect when it gives up. sendPacket queues only while connected, and
 * otherwise marks the packet failed at once.
 */
package network.persistent;

import activity.ActivityManager;
import activity.IdRegister;

import gui.GUI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import network.Connection;
import network.ConnectionHandler;
import network.InputHandler;
import network.NetworkReader;
import network.OutputBuffer;
import network.PacketHandler;
import network.SupervisionHandler;

/**
 * Keeps one socket open to the server, with a reader thread and a writer thread. When the link is
 * lost, it retries through ReconnectThread if auto reconnect was chosen and no disconnect was
 * requested.
 */
public class ConnectionPersistent extends Connection {

    private Socket socket;
    private OutputBuffer outputBuffer;
    private ReconnectThread reconnectThread;
    /**
     * True only between a successful connect and the next disconnect.
     */
    private boolean connected;
    /**
     * Cleared only by disconnectWithoutReconnect, so an explicit request during retries stops the
     * reconnect chain.
     */
    private boolean doReconnect;
    
    
    public ConnectionPersistent(PacketHandler packetHandler, IdRegister idRegister, ActivityManager activityManager, GUI gui, SupervisionHandler supervisionHandler, ConnectionHandler connectionHandler) {
        super(packetHandler, idRegister, activityManager, gui, supervisionHandler, connectionHandler);
        connected = false;
        doReconnect = true;
    }
    
    /**
     * The connect times out after 500 ms. Any failure logs the error and returns false before any
     * thread or server is started.
     */
    public boolean connect() {
        try {
            gui.logSystemMessage("Connecting to " + host + ":" + serverPort + "...");
            socket = new Socket();
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, serverPort), 500);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), charset));
            InputHandler inputHandler = new InputHandler(gui, packetHandler, idRegister);
            outputBuffer = new OutputBuffer(gui);
            NetworkReader networkReader = new NetworkReader(reader, inputHandler, connectionHandler, true, null); 
            PersistentWriter persistentWriter = new PersistentWriter(writer, outputBuffer, connectionHandler, gui);
            networkReader.start();
            persistentWriter.start();
            startServer();
            connected = true;
            // Reset on each success, so a link lost after a reconnect is retried again.
            doReconnect = true;
            gui.setConnected(host + ":" + serverPort, ConnectionType.PERSISTENT);
            return true;
        } catch (UnknownHostException e) {
            gui.logErrorMessage("Could not find host: " + e.getMessage());
        } catch (Exception e) {
            gui.logErrorMessage("Connection error: " + e.getMessage());
        }       
        return false;
    }
    
    
    public void disconnectWithoutReconnect() {
        // Set before disconnect so it takes the full shutdown path or interrupts a running
        // ReconnectThread.
        doReconnect = false;
        disconnect();
    }
    
    
    public void disconnect() {
        // A lost connection with auto reconnect chosen starts a ReconnectThread and leaves
        // activities and supervision running. A requested disconnect, or a lost connection without
        // auto reconnect, shuts everything down. A request during retries interrupts the retry
        // thread.
        if (connected && doReconnect && autoReconnect) {
            gui.logErrorMessage("Connection to server closed.");
            stopServer();
            try {
                socket.close();
            } catch (IOException e) {
            }
            outputBuffer.close();
            // Nulled here, and sendPacket then fails packets through the connected check instead
            // of queueing them.
            outputBuffer = null;
            connected = false;
            reconnectThread = new ReconnectThread(connectionHandler, gui);
            reconnectThread.start();
        } else if (connected) {
            try {
                stopServer();
                socket.close();
                outputBuffer.close();
                outputBuffer = null;
                connected = false;
                gui.setDisconnected();
                activityManager.stopAll();
                supervisionHandler.stop();
                gui.logErrorMessage("Connection to server closed.");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (!doReconnect && reconnectThread != null && reconnectThread.isAlive()) {
            gui.logErrorMessage("Connection to server closed.");
            reconnectThread.interrupt();
            gui.setDisconnected();
            activityManager.stopAll();
            supervisionHandler.stop();
        }
    }
    
    
    /**
     * A packet sent while disconnected or reconnecting is not held for later but reported as an
     * error straight away.
     */
    public void sendPacket(OutputBuffer.Packet packet) {
        if (connected) {
            outputBuffer.put(packet);
        } else {
            packet.setHasError(gui);
        }
    }

    
}
