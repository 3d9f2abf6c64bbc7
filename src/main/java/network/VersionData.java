/*
 * Hooks for each protocol version: service type names, reading the service from a document, and
 * building request and response XML; PacketHandler uses either the V3 or the V4 implementation.
 */
package network;

import org.w3c.dom.Document;

public abstract class VersionData
{
	protected abstract String getTypeUserData();
	protected abstract String getTypeAlarm();
	protected abstract String getServiceName(Document doc);
	protected abstract String getRequestXML(String id, String localIp, int localPort, PacketHandler.PacketInfo parameters);
	protected abstract String getResponseXML(String id, String service, int type, int code);
}
