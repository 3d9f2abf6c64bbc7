/*
 * Builds and reads the version 3 OAP envelopes as ISO-8859-1 XML strings put together by
 * concatenation. It also supplies the numeric type codes for user data and alarms, and reads the
 * service name from the Body element. Request ids, hosts and service names are written into the
 * markup as given.
 */
package network;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import utils.XML;

public class VersionDataV3 extends VersionData {

    public static final int DEFAULT_PORT = 1321;
    
    /**
     * Matches the encoding named in the prolog of each envelope built here, so bytes written in
     * this charset agree with the declaration.
     */
    public static final String DEFAULT_CHARSET = "ISO-8859-1";
    
    
    /**
     * Version 3 uses numeric codes, "1" for user data and "2" for alarms, where version 4 uses
     * words.
     */
    protected String getTypeUserData() {
        return "1";
    }

    
    protected String getTypeAlarm() {
        return "2";
    }
    
    
    /**
     * The header carries the reply host and port only when info.appendHeader is set. info.xml is
     * inserted as is, so it must already be well-formed body markup. The version is the one the
     * send asked for, written as "3.0" or "2.0".
     */
    protected String getRequestXML(String requestId, String host, int port, PacketHandler.PacketInfo info) {
        
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
        xml += "<OAP-request version=\"" + info.sendVersion.value() + "\" id=\"" + requestId + "\">\n";
        
        if (info.appendHeader) {
            xml += "<Header>\n";
            xml += "<IP>" + host + "</IP>\n";
            xml += "<Port>" + port + "</Port>\n";
            xml += "</Header>\n";
        }
        
        xml += info.xml + "\n";
        xml += "</OAP-request>\n";
        
        return xml;
    }
    
    
    /**
     * The version attribute is always "3.0", whatever version the request used. A null service
     * gives an empty service attribute. For example, ("7", null, 0, 200) yields Status service=""
     * holding Type 0 and Code 200. Everything after the first line ends up on one line with no
     * trailing newline.
     */
    protected String getResponseXML(String requestId, String service, int type, int code)  {
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
        xml += "<OAP-response id=\"" + requestId + "\" version=\"3.0\">\n";
        if (service != null) {
            xml += "<Status service=\"" + service + "\">"; 
        } else {
            xml += "<Status service=\"\">"; 
        }
        xml += "<Type>" + type + "</Type>"; 
        xml += "<Code>" + code + "</Code>";
        xml += "</Status>";
        xml += "</OAP-response>";
        return xml;
    }

    
    /**
     * Only the first Body element in document order is read, and a document with no Body gives
     * null.
     */
    protected String getServiceName(Document document) {
        Node n = document.getElementsByTagName("Body").item(0);
        if (n == null) return null;
        return XML.getAttribute(n, "service");
    }
    
    
}
