/*
 * Holds one user-defined message: a name, a protocol version, a flag for appending a header, and
 * raw XML data. EditDialog changes it through the setters, getXml writes it as a message element
 * for the saved list, and compareTo orders messages by name when the list is sorted.
 */
package gui.usermessages;

import gui.GUI;

/**
 * A user defined message that can be loaded from the UserMessagesDialog when
 * building a new request.
 */
public class Message implements Comparable<Message> {

	private String name;
	private GUI.Version version;
	private boolean appendHeader;
	private String xmlData;

	public Message(String name, GUI.Version version, boolean appendHeader,
			String xmlData) {
		this.name = name;
		this.version = version;
		this.appendHeader = appendHeader;
		this.xmlData = xmlData;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setVersion(GUI.Version version) {
		this.version = version;
	}

	public GUI.Version getVersion() {
		return version;
	}

	public void setAppendHeader(boolean appendHeader) {
		this.appendHeader = appendHeader;
	}

	public boolean isAppendHeader() {
		return appendHeader;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	public String getXmlData() {
		return xmlData;
	}

	@Override
	public String toString() {
		// List views show only the name, because the message itself is what they display.
		return name;
	}

	/**
	 * Escapes the XML markup characters of the given text.
	 */
	private static String escape(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	public void getXml(StringBuilder builder, String space) {
		// Lone line feeds in the XML data are rewritten as carriage return plus line feed to match
		// the element's own line ends, so "a\nb" becomes "a\r\nb".
		String data = xmlData.replaceAll("([^\r])?\n", "$1\r\n");
		builder.append(space + "<message>\r\n");
		// Only the name is escaped; the XML data goes into CDATA below instead, which is why
		// EditDialog rejects "]]>".
		builder.append(space + "\t<name>" + escape(name) + "</name>\r\n");
		builder.append(space + "\t<appendHeader>" + appendHeader
				+ "</appendHeader>\r\n");
		// The version is written as a plain integer, the same form MessageList reads back through
		// GUI.Version.getVersion.
		builder.append(space + "\t<version>" + (int) version.value() + "</version>\r\n");
		builder.append(space + "\t<xmlData><![CDATA[" + data
				+ "]]></xmlData>\r\n");
		builder.append(space + "</message>\r\n");
	}

	@Override
	public int compareTo(Message o) {
		// The String comparison is case-sensitive, so "B" sorts before "a", and a null name on
		// either side throws.
		return name.compareTo(o.name);
	}
}
