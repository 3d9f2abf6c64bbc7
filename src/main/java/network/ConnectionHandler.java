/*
 * Holds the single current Connection and forwards connect, disconnect and send calls to it, with
 * every method synchronized on this object. setConnectionType must run before connect(host, ...),
 * which derives the port and charset from the protocol version chosen in the GUI.
 */
package network;

import activity.ActivityManager;
import activity.IdRegister;

import gui.GUI;

import network.multiple.ConnectionMultiple;
import network.persistent.ConnectionPersistent;

/*
This class is a layer between the Connection implementations and the rest of the program.
 */
public class ConnectionHandler
{
	private Connection connection;
	private PacketHandler packetHandler;
	private IdRegister idRegister;
	private ActivityManager activityManager;
	private GUI gui;
	private SupervisionHandler supervisionHandler;
	
	public ConnectionHandler(PacketHandler packetHandler, IdRegister idRegister, ActivityManager activityManager,
			SupervisionHandler supervisionHandler)
	{
		this.packetHandler = packetHandler;
		this.idRegister = idRegister;
		this.activityManager = activityManager;
		this.supervisionHandler = supervisionHandler;
	}
	
	public synchronized void setGui(GUI gui)
	{
		this.gui = gui;
	}
	
	/**
	 * The new connection is given the gui held at this moment, so setGui has to come before this
	 * call.
	 */
	public synchronized void setConnectionType(Connection.ConnectionType type)
	{
		if (connection != null) {
			connection.disconnectWithoutReconnect();
		}
		
		switch (type) {
		case PERSISTENT:
			connection = new ConnectionPersistent(packetHandler, idRegister, activityManager, gui, supervisionHandler,
					this);
			break;
		case MULTIPLE:
			connection = new ConnectionMultiple(packetHandler, idRegister, activityManager, gui, supervisionHandler,
					this);
			break;
		}
	}
	
	public synchronized void connect(String host, boolean defaultPort, int port, boolean autoReconnect)
	{
		int serverPort;
		String charset;
		
		// Each protocol version has its own default port and charset; with the V3 version
		// selected, the VersionDataV3 defaults are used.
		if (GUI.getVersion() == GUI.Version.V3) {
			serverPort = VersionDataV3.DEFAULT_PORT;
			charset = VersionDataV3.DEFAULT_CHARSET;
		} else {
			serverPort = VersionDataV4.DEFAULT_PORT;
			charset = VersionDataV4.DEFAULT_CHARSET;
		}
		
		// Only the port can be overridden: for example, defaultPort false with port 5000 connects
		// to 5000, but the charset stays the version default.
		if (defaultPort == false) {
			serverPort = port;
		}
		
		connection.setCharset(charset);
		connection.setHost(host);
		connection.setServerPort(serverPort);
		connection.setAutoReconnect(autoReconnect);
		// The success flag from connect is dropped here; the no-argument connect below returns it.
		connection.connect();
	}
	
	public synchronized boolean connect()
	{
		if (connection != null) {
			return connection.connect();
		} else {
			// No connection type has been chosen yet, so there is nothing to connect.
			return false;
		}
	}
	
	public synchronized void disconnect()
	{
		connection.disconnect();
	}
	
	public synchronized void disconnectWithoutReconnect()
	{
		connection.disconnectWithoutReconnect();
	}
	
	public synchronized void sendPacket(OutputBuffer.Packet packet)
	{
		if (connection != null) {
			connection.sendPacket(packet);
		} else {
			// Without a connection the packet is not queued anywhere; only an error is logged.
			gui.logErrorMessage("Failed to send packet (id: " + packet.getId() + "): not connected");
		}
	}
}
