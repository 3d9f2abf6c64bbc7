/*
 * Builds and reads the version 4 OAP envelopes as UTF-8 XML strings. It differs from version 3 in
 * several ways: type names are words, and the request header carries only the reply port plus
 * optional delivery flags, with no host. The response has no service attribute. When the body's
 * service is "OA-XML", the service name is taken from the first element child of the service
 * element that is not Id.
 */
package network;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utils.XML;

public class VersionDataV4 extends VersionData {
    
    public static final int DEFAULT_PORT = 1322;

    public static final String DEFAULT_CHARSET = "UTF-8";
    
    
    protected String getTypeUserData() {
        return "User_data";
    }

    
    protected String getTypeAlarm() {
        return "Alarm";
    }

    /**
     * replyIp is accepted but never written, so version 4 headers omit the host. The To,
     * AvailabilityStatus and DeliveryStatus entries appear only when appendHeader is set and their
     * own field is non-null or true.
     */
    protected String getRequestXML(String sendId, String replyIp, int replyPort, PacketHandler.PacketInfo info) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        // "#.#" keeps at most one decimal and drops a trailing zero. A version value of 4.0 is
        // written as "4" and 4.1 as "4.1", with a point whatever the default locale.
        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        xml += "<OAP-request version=\"" + df.format(info.sendVersion.value()) + "\" id=\"" + sendId + "\">\n";
        if (info.appendHeader) {
            xml += "<Header>\n";
            xml += "<Port>" + replyPort + "</Port>\n";
            if (info.to != null) {
                xml += "<To>" + info.to + "</To>\n";
            }
            if (info.availabilityStatus) xml += "<AvailabilityStatus />\n";
            if (info.deliveryStatus) xml += "<DeliveryStatus />\n";
            xml += "</Header>\n";
        }
        xml += info.xml + "\n";
        xml += "</OAP-request>\n";
        return xml;
    }
    
    
    /**
     * The version attribute is always "4.0", and the Status element carries no service attribute.
     */
    protected String getResponseXML(String requestId, String service, int type, int code) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        xml += "<OAP-response version=\"4.0\" id=\"" + requestId + "\">"; 
        xml += "<Status>";
        xml += "<Type>" + type + "</Type>";
        xml += "<Code>" + code + "</Code>";
        xml += "</Status>";
        xml += "</OAP-response>\n";
        return xml;
    }

    
    protected String getServiceName(Document doc) {
        Node body = doc.getElementsByTagName("Body").item(0);
        if (body == null) return null;
        String service = XML.getAttribute(body, "service");
        
        // The packet is using OA XML, so we just get the name of the first tag
        // under the <service> tag, skipping <Id>.
        if (service.equals("OA-XML")) {
            // Only the first service element in the whole document is searched. Text and
            // whitespace nodes are passed over by the element check. For a service element holding
            // Id and then SendSMS, the result is "SendSMS". If Id is the only element child, the
            // name stays "OA-XML".
            NodeList services = doc.getElementsByTagName("service");
            NodeList nodes = services.item(0).getChildNodes();
            for (int i=0; i<nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    if (!n.getNodeName().equals("Id")) {
                        service = n.getNodeName();
                        break;
                    }
                }
            }
        }
        return service;
    }
    
    
}
