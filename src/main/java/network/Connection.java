/*
 * Base for a connection to the OAP server. It stores the host, port, charset and reconnect flag
 * that ConnectionHandler sets before calling connect, along with the shared handlers. Subclasses
 * supply connect, disconnect and sendPacket. They can also call startServer, which opens a local
 * listening socket on a port the OS picks and hands its number to PacketHandler for outgoing
 * requests. A ServerThread gives each accepted socket its own NetworkReader, and stopServer
 * interrupts that thread and wakes its blocked accept.
 */
package network;

import activity.ActivityManager;
import activity.IdRegister;

import gui.GUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class Connection
{
	protected String host;
	protected int serverPort;
	protected String charset;
	protected boolean autoReconnect;
	protected String localIp;
	protected int localPort;
	
	protected PacketHandler packetHandler;
	protected IdRegister idRegister;
	protected ActivityManager activityManager;
	protected GUI gui;
	protected SupervisionHandler supervisionHandler;
	protected ConnectionHandler connectionHandler;
	
	private Thread serverThread;
	
	public Connection(PacketHandler packetHandler, IdRegister idRegister, ActivityManager activityManager,
			GUI gui, SupervisionHandler supervisionHandler, ConnectionHandler connectionHandler)
	{
		this.packetHandler = packetHandler;
		this.idRegister = idRegister;
		this.activityManager = activityManager;
		this.gui = gui;
		this.supervisionHandler = supervisionHandler;
		this.connectionHandler = connectionHandler;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public void setServerPort(int port)
	{
		serverPort = port;
	}
	
	public void setCharset(String charset)
	{
		this.charset = charset;
	}
	
	public void setAutoReconnect(boolean autoReconnect)
	{
		this.autoReconnect = autoReconnect;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return serverPort;
	}
	
	public String getCharset()
	{
		return charset;
	}
	
	protected void startServer()
	{
		try {
			// Port 0 asks the OS for any free port; if it picks, say, 50123, that number is logged
			// and passed to PacketHandler.setLocalPort so requests built afterwards use it.
			ServerSocket server = new ServerSocket(0);
			localPort = server.getLocalPort();
			packetHandler.setLocalPort(localPort);
			gui.logSystemMessage("Listening on port " + localPort);
			
			serverThread = new ServerThread(server);
			serverThread.start();
		} catch (IOException ex) {
			// On failure serverThread is not replaced, so a later stopServer acts only on a thread
			// started earlier, if any.
			gui.logErrorMessage("Failed to start local server: " + ex.getMessage());
		}
	}
	
	protected void stopServer()
	{
		if (serverThread != null) {
			// An interrupt alone does not wake a thread blocked in accept, so a throwaway local
			// connection is opened below to let the loop see the flag.
			serverThread.interrupt();
			
			try {
				// Some hack to unblock the server if it is waiting
				// for a client to open the socket:
				Socket socket = new Socket("localhost", localPort);
				socket.close();
				
				// The wait for the server thread is capped at one second, and any exception from
				// the wake-up connection or the join is ignored.
				serverThread.join(1000);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Accept loop for the local server; it runs until interrupted or until accept throws, then
	 * closes the server socket.
	 */
	private class ServerThread extends Thread
	{
		private ServerSocket server;
		
		public ServerThread(ServerSocket server)
		{
			super("ServerThread");
			this.server = server;
		}
		
		public void run()
		{
			try {
				while (!isInterrupted()) {
					Socket socket = server.accept();
					// The wake-up connection from stopServer arrives after the interrupt. This
					// check closes it instead of starting a reader for it.
					if (isInterrupted()) {
						socket.close();
						break;
					}
					
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					InputHandler inputHandler = new InputHandler(gui, packetHandler, idRegister);
					// Each inbound socket gets its own InputHandler and reader thread; false means
					// end of input on it never calls connectionHandler.disconnect, and the socket
					// is passed on so responses can be written back on it.
					new NetworkReader(in, inputHandler, connectionHandler, false, socket).start();
				}
			} catch (IOException ex) {
				gui.logErrorMessage("Local server, IO error: " + ex.getMessage());
			}
			
			if (server != null) {
				try {
					server.close();
				} catch (IOException ex) {
				}
			}
		}
	}
	
	/**
	 * Chooses which Connection subclass ConnectionHandler.setConnectionType creates.
	 */
	public enum ConnectionType
	{
		PERSISTENT,
		MULTIPLE
	}
	
	public abstract boolean connect();
	public abstract void disconnect();
	public abstract void disconnectWithoutReconnect();
	public abstract void sendPacket(OutputBuffer.Packet packet);
}
