package utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers around the JDK's DOM parser and transformer.
 */
public class XML {

	/**
	 * Parses already decoded text. Leading whitespace is dropped, since a writer may put a blank
	 * line between two documents. Returns null on a parse error, whose message is appended to
	 * errorMsg when that is not null.
	 */
	public static Document getDocument(String xml, StringBuilder errorMsg) {
		try {
			InputSource source = new InputSource(new StringReader(xml.stripLeading()));
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		} catch (Exception e) {
			if (errorMsg != null)
				errorMsg.append(e.getMessage());
			return null;
		}
	}

	/**
	 * Returns "<Unknown>" when the node has no such attribute.
	 */
	public static String getAttribute(Node node, String name) {
		Node attribute = node.getAttributes().getNamedItem(name);
		if (attribute == null)
			return "<Unknown>";
		return attribute.getNodeValue();
	}

	/**
	 * The trimmed text of the first element with this tag in the document, or null.
	 */
	public static String getFirstElement(Document doc, String tagName) {
		Node node = doc.getElementsByTagName(tagName).item(0);
		if (node == null)
			return null;
		return node.getTextContent().trim();
	}

	/**
	 * The untrimmed text, CDATA included, of the first element with this tag inside node, or
	 * null.
	 */
	public static String getElementValue(Node node, String tagName) {
		Node element = ((Element) node).getElementsByTagName(tagName).item(0);
		if (element == null)
			return null;
		return element.getTextContent();
	}

	/**
	 * The document indented, one element to a line, or null when it does not parse.
	 */
	public static String prettyPrint(String xml, StringBuilder errorMsg) {
		Document doc = getDocument(xml, errorMsg);
		if (doc == null)
			return null;
		try {
			// The whitespace between the elements is dropped, so the indentation is not added to it.
			NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath()
					.evaluate("//text()[normalize-space()='']", doc, XPathConstants.NODESET);
			for (int i = 0; i < blanks.getLength(); i++)
				blanks.item(i).getParentNode().removeChild(blanks.item(i));

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			if (errorMsg != null)
				errorMsg.append(e.getMessage());
			return null;
		}
	}
}
