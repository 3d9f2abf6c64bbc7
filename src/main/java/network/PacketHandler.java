/*
 * Builds OAP request and response XML through the VersionData for the protocol version currently
 * selected in the GUI. Outgoing requests get a running id, are logged in the GUI, registered with
 * IdRegister so replies can be matched, and queued on ConnectionHandler. sendResponse answers an
 * incoming request with up to three responses whose codes can be set. setGui and
 * setConnectionHandler must be called before the first send, because sendPacket uses both.
 */
package network;

import activity.ActivityData;
import activity.IdRegister;

import gui.GUI;
import gui.tab.Request;
import gui.tab.Response;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

import org.w3c.dom.Document;

import utils.XML;

public class PacketHandler
{
	/**
	 * Parameters for one request: the body XML plus the header options passed to
	 * VersionData.getRequestXML.
	 */
	public static class PacketInfo
	{
		public boolean appendHeader;
		public String xml; // class type (<Body>) *and* body in one
		public String to;
		public boolean availabilityStatus;
		public boolean deliveryStatus;
		GUI.Version sendVersion;
		
		public PacketInfo(boolean appendHeader, String xml)
		{
			// Short form: no recipient, no status requests, and the version selected in the GUI
			// right now.
			this(appendHeader, xml, null, false, false, GUI.getVersion());
		}
		
		public PacketInfo(boolean appendHeader, String xml, String to, boolean availabilityStatus, boolean deliveryStatus,
				GUI.Version sendVersion)
		{
			this.appendHeader = appendHeader;
			this.xml = xml;
			this.to = to;
			this.availabilityStatus = availabilityStatus;
			this.deliveryStatus = deliveryStatus;
			this.sendVersion = sendVersion;
		}
	}
	
	/**
	 * Has its own lock because setLocalPort is not synchronized and is called from
	 * Connection.startServer, so the port can change without taking the PacketHandler lock.
	 */
	public class LocalPort
	{
		private int port;
		
		public synchronized void set(int port)
		{
			this.port = port;
		}
		
		public synchronized int get()
		{
			return port;
		}
	}
	
	private IdRegister idRegister;
	private GUI gui;
	private ConnectionHandler connectionHandler;
	private VersionData versionDataV3;
	private VersionData versionDataV4;
	/**
	 * Id for the next outgoing request, sent as hex and advanced after each send.
	 */
	private long id;
	private String localIp;
	private LocalPort localPort;
	/**
	 * Codes used in the three responses to incoming requests; a code of 0 suppresses that response
	 * in sendResponse.
	 */
	private int acceptRespCode = 200;		
	private int availRespCode  = 200;		
	private int delivRespCode  = 200;		
	
	public void SetAcceptRespCode(int code){this.acceptRespCode = code;}
	public void SetAvailRespCode(int code){this.availRespCode  = code;}
	public void SetDelivRespCode(int code){this.delivRespCode  = code;}

	
	public PacketHandler(IdRegister idRegister)
	{
		this.idRegister = idRegister;
		
		// A random 16-bit value moved into the upper half, so each run starts at a different id
		// whose low 16 bits are zero; for example, 0x1234 becomes 0x12340000.
		id = new Random().nextInt(65536);
		id <<= 16;
		
		versionDataV3 = new VersionDataV3();
		versionDataV4 = new VersionDataV4();
		localPort = new LocalPort();
		
		try {
			localIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ex) {
			// the GUI is not set yet while constructing
			if (gui != null) {
				gui.logErrorMessage("Failed to get local IP: " + ex.getMessage());
			} else {
				System.err.println("Failed to get local IP: " + ex.getMessage());
			}
		}
	}
	
	public synchronized void setConnectionHandler(ConnectionHandler connectionHandler)
	{
		this.connectionHandler = connectionHandler;
	}
	
	public synchronized void setGui(GUI gui)
	{
		this.gui = gui;
	}
	
	public void setLocalPort(int port)
	{
		localPort.set(port);
	}
	
	public synchronized void sendAddClient(int updateTime, boolean allowUpdTime)
	{
		String xml = "<Body service=\"addClient\"> \n";
		
		if (allowUpdTime) {
			// The update time element is included only when allowed; otherwise the body is empty.
			xml += "<UpdTime>" + updateTime + "</UpdTime>\n";
		}
		
		xml += "</Body>\n";
		sendPacket(xml);
	}
	
	public synchronized void sendRemoveClient()
	{
		String xml = "<Body service=\"removeClient\">\n</Body>";
		sendPacket(xml);
	}
	
	public synchronized void sendSubscriptionStartUserData()
	{
		sendSubscriptionStart(getVersionData().getTypeUserData());
	}
	
	public synchronized void sendSubscriptionStartAlarm()
	{
		sendSubscriptionStart(getVersionData().getTypeAlarm());
	}
	
	private void sendSubscriptionStart(String serviceType)
	{
		String xml = "";
		
		xml += "<Body service=\"subscriptionStart\">\n";
		xml += "<Service>" + serviceType + "</Service>\n";
		xml += "</Body>\n";
		
		sendPacket(xml);
	}
	
	public synchronized void sendSubscriptionStopUserData()
	{
		sendSubscriptionStop(getVersionData().getTypeUserData());
	}
	
	public synchronized void sendSubscriptionStopAlarm()
	{
		sendSubscriptionStop(getVersionData().getTypeAlarm());
	}
	
	private void sendSubscriptionStop(String serviceType)
	{
		String xml = "";
		
		xml += "<Body service=\"subscriptionStop\">\n";
		xml += "<Service>" + serviceType + "</Service>\n";
		xml += "</Body>\n";
		
		sendPacket(xml);
	}
	
	/**
	 * Produces the same XML that sendPacket would, but with an empty id and without registering,
	 * logging or queuing anything.
	 */
	public synchronized String getRequestXml(PacketHandler.PacketInfo info)
	{
		String dummyId = "";
		
		return getVersionData().getRequestXML(dummyId, localIp, localPort.get(), info);
	}
	
	public synchronized String getService(Document doc)
	{
		return getVersionData().getServiceName(doc);
	}
	
	public synchronized void sendPacket(String xml)
	{
		// A plain send: the header is added and no activity is linked.
		sendPacket(new PacketInfo(true, xml), null, null);
	}
	
	public synchronized void sendPacket(PacketInfo packet, String activityId, ActivityData activityData)
	{
		String xml;
		String service = null;
		// Hex without a prefix, so 0x12340000 becomes "12340000"; InputHandler turns it back into
		// a number by prefixing "#".
		String stringId = Long.toHexString(id);
		
		xml = getVersionData().getRequestXML(stringId, localIp, localPort.get(), packet);
		// If the built XML does not parse, service stays null, and the GUI entry and queued packet
		// carry no service name.
		Document doc = XML.getDocument(xml, null);
		
		if (doc != null) {
			service = getVersionData().getServiceName(doc);
		}
		
		// add the packet to the GUI:
		gui.addRequest(Request.Direction.OUT, service, stringId, activityId, xml);
		
		// add the packet to the correlation table, this makes that
		// the answer can be linked when it arrives:
		idRegister.registerRequest(id, activityData);
		
		// add a packet to the queue (this will be sent as soon as possible):
		connectionHandler.sendPacket(new OutputBuffer.Packet(xml, stringId, service, activityData,
				OutputBuffer.Packet.Type.REQUEST, null, false));
		// The counter goes up by one, except that -1 goes to 1 so 0 is skipped.
		id = (id == -1) ? 1 : id + 1;
	}
	
	public synchronized void sendResponse(String service, String id, Socket socket, boolean availabilityStatus,
			boolean deliveryStatus)
	{
		// A status response is sent only if the request's header asked for it and its code is not
		// 0.
		boolean hasAvail = availabilityStatus && availRespCode != 0;
		boolean hasDeliv = deliveryStatus && delivRespCode != 0;
		
		if (acceptRespCode != 0) {
			// keepSocket is true while another response will follow on the same socket; if both
			// statuses are requested, acceptance and availability keep it and delivery does not.
			// Status responses are still sent when the acceptance code is 0.
			boolean keepSocket = hasAvail || hasDeliv;
			String xml = getVersionData().getResponseXML(id, service, Response.TYPE_ACCEPTANCE, acceptRespCode);
			gui.addResponse(Request.Direction.IN, id, Response.TYPE_ACCEPTANCE, acceptRespCode, xml, false);
			connectionHandler.sendPacket(new OutputBuffer.Packet(xml, id, service, null,
					OutputBuffer.Packet.Type.RESPONSE, socket, keepSocket));
		}
		
		if (hasAvail) {
			boolean keepSocket = hasDeliv;
			String xml = getVersionData().getResponseXML(id, service, Response.TYPE_AVAILABILITY, availRespCode);
			gui.addResponse(Request.Direction.IN, id, Response.TYPE_AVAILABILITY, availRespCode, xml, false);
			connectionHandler.sendPacket(new OutputBuffer.Packet(xml, id, service, null,
					OutputBuffer.Packet.Type.RESPONSE, socket, keepSocket));
		}
		
		if (hasDeliv) {
			String xml = getVersionData().getResponseXML(id, service, Response.TYPE_DELIVERY, delivRespCode);
			gui.addResponse(Request.Direction.IN, id, Response.TYPE_DELIVERY, delivRespCode, xml, false);
			connectionHandler.sendPacket(new OutputBuffer.Packet(xml, id, service, null,
					OutputBuffer.Packet.Type.RESPONSE, socket, false));
		}
	}
	
	/**
	 * The version is read on every call, so switching it in the GUI affects the next packet that
	 * is built.
	 */
	private VersionData getVersionData()
	{
		if (GUI.getVersion() == GUI.Version.V3) {
			return versionDataV3;
		} else {
			return versionDataV4;
		}
	}
}
