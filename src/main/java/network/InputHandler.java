package network;

import activity.IdRegister;

import gui.GUI;
import gui.tab.Request;

import java.io.IOException;
import java.net.Socket;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import utils.XML;

public class InputHandler
{
	private GUI gui;
	private PacketHandler packetHandler;
	private IdRegister idRegister;
	
	public InputHandler(GUI gui, PacketHandler packetHandler, IdRegister idRegister)
	{
		this.gui = gui;
		this.packetHandler = packetHandler;
		this.idRegister = idRegister;
	}
	
	/*
	This handles a single full incoming packet from a server connection.
	 */
	public void handle(String xml, Socket socket)
	{
		StringBuilder errorMsg = new StringBuilder();
		Document document = XML.getDocument(xml, errorMsg);
		
		if (document != null) {
			// Exactly one root tag is expected. If both tags are found, the request branch wins. A
			// document with neither tag is ignored without a log entry.
			boolean isRequest = document.getElementsByTagName("OAP-request").getLength() == 1;
			boolean isResponse = document.getElementsByTagName("OAP-response").getLength() == 1;
			
			if (isRequest) {
				handleRequest(document, xml, socket);
			} else if (isResponse) {
				handleResponse(document, xml, socket);
			}
		} else {
			gui.logErrorMessage("XML error in message from server: " + errorMsg.toString());
		}
	}
	
	private void handleRequest(Document document, String xml, Socket socket)
	{
		Node req = document.getElementsByTagName("OAP-request").item(0);
		
		if (!checkVersion("request", req)) {
			return;
		}
		
		String id = XML.getAttribute(req, "id");
		String service = packetHandler.getService(document);
		// Only the first <Header> element is examined.
		Element header = (Element)((Element)req).getElementsByTagName("Header").item(0);
		
		if (header == null) {
			gui.addRequest(Request.Direction.IN, "Syntax error: Request missing <Header> element", id, "", xml);
			return;
		}
		
		/* Availability and delivery status responses are only sent
		 * if the header contains an <AvailabilityStatus> or
		 * <DeliveryStatus> tag.
		 */
		boolean availabilityStatus = header.getElementsByTagName("AvailabilityStatus").getLength() >= 1;
		boolean deliveryStatus = header.getElementsByTagName("DeliveryStatus").getLength() >= 1;
		
		gui.addRequest(Request.Direction.IN, service, id, "", xml);
		
		// send responses as required to the server (using the same socket):
		packetHandler.sendResponse(service, id, socket, availabilityStatus, deliveryStatus);
	}
	
	private void handleResponse(Document document, String xml, Socket socket)
	{
		String idString;
		int type;
		int code;
		boolean typemissing = false;
		
		// extract the response's ID:
		Node resp = document.getElementsByTagName("OAP-response").item(0);
		
		if (!checkVersion("response", resp)) {
			return;
		}
		
		NamedNodeMap attrs = resp.getAttributes();
		Node id = attrs.getNamedItem("id");
		
		if (id == null) {
			gui.logErrorMessage("Failed to find id in incoming response");
			return;
		}
		
		idString = id.getNodeValue();
		
		// extract the reponse's type and code:
		String typestring = XML.getFirstElement(document, "Type");
		
		if (typestring == null) {
			// this response is missing a <Type>
			type = -1;
			typemissing = true;
		} else {
			// Non-numeric text throws NumberFormatException out of handle. The same holds for the
			// code below.
			type = Integer.valueOf(typestring);
		}
		
		String codestring = XML.getFirstElement(document, "Code");
		
		if (codestring == null) {
			// this response is missing a <Code>
			code = -1;
			// typemissing covers a missing <Type> and a missing <Code> alike. -1 marks the absent
			// value.
			typemissing = true;
		} else {
			code = Integer.valueOf(codestring);
		}
		
		// add or update the response in the GUI:
		gui.addResponse(Request.Direction.OUT, idString, type, code, xml, typemissing);
		
		// find the entry that requested the response:
		if (idRegister.registerResponse(Long.decode("#" + idString), type, code) == false) {
			gui.logErrorMessage("Failed to find request with id " + idString);
		}
		
		// The socket may be null, and then nothing is closed. Otherwise it is closed once the
		// response is handled.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
			}
		}
	}
	
	/** Check the version of an OAP-request/response */
	private boolean checkVersion(String reqresp, Node req)
	{
		double receivedVersion;
		double currversion;
		
		// Accepts a version from current up to, but not including, current + 1. With current 4.0,
		// 4.0 and 4.5 pass, while 3.9 and 5.0 are rejected. Non-numeric text throws
		// NumberFormatException.
		receivedVersion = Double.valueOf(XML.getAttribute(req, "version"));
		currversion = GUI.getVersion().value();
		
		if (receivedVersion >= currversion && receivedVersion < (currversion + 1.0)) {
			return true;
		}
		
		String message = "Received " + reqresp + " with wrong version (got: " +
				receivedVersion + ", wanted: " + currversion + ")";
		gui.logErrorMessage(message);
		
		return false;
	}
}
