package gui.usermessages;

import gui.GUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import utils.XML;

/**
 * All user messages are stored in this list.
 */
public class MessageList extends AbstractListModel implements Iterable<Message> {

	private static final long serialVersionUID = 1L;
	private static final String filename = "messages.xml";
	private static final String schemaFilename = "messages.xsd";
	private enum Filter {V3, V4}

	private ArrayList<Message> messageList;
	private ArrayList<Message> filterList;
	private Filter filter;
	private boolean hasError;

	/**
	 * The initial filter follows the application's version; anything other than V3 shows V4
	 * messages.
	 */
	public MessageList() {
		// Version filter
		if (GUI.getVersion() == GUI.Version.V3)
			filter = Filter.V3;
		else // V4
			filter = Filter.V4;

		// Read messages from XML file
		filterList = new ArrayList<Message>();
		File file = new File(filename);
		// Without a readable file the list starts empty and nothing is loaded. Both files are
		// looked up relative to the working directory.
		if (file.exists() && file.canRead()) {
			readFromFile(filename);
			updateFilter();
		} else {
			messageList = new ArrayList<Message>();
		}
	}

	/**
	 * Reads user messages from the specified file.
	 */
	private void readFromFile(String xmlFile) {
		// Parse factory and document builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Validation is against messages.xsd. Schema violations are reported through the error
		// handler, not thrown, so the messages are still loaded.
		factory.setValidating(true);
		factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
		factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", new File(schemaFilename));
		DocumentBuilder builder;
		try {
			// The file is validated by schema, so no DOCTYPE (and no external entities) is needed
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			System.err.println(e.getMessage());
			hasError = true;
			return;
		}
		// Collecting into a handler lets one dialog list every problem. After a fatal error the
		// parser still throws, and the catch below ends reading.
		MyErrorHandler errorHandler = new MyErrorHandler();
		builder.setErrorHandler(errorHandler);

		messageList = new ArrayList<Message>();

		// Read and parse XML file
		try {
			Document document = builder.parse(xmlFile);
			NodeList nodeLst = document.getElementsByTagName("message");
			for (int s = 0; s < nodeLst.getLength(); ++s) {
				Node node = nodeLst.item(s);
				String name = XML.getElementValue(node, "name").trim();
				// Any text other than "true", ignoring case, reads as false.
				boolean appendHeader = Boolean.valueOf(XML.getElementValue(node, "appendHeader"));
				// A version that is not a number, or too large for one, throws
				// NumberFormatException, which stops the loop and is reported as an error below.
				int versionVal = Integer.valueOf(XML.getElementValue(node, "version").trim());
				GUI.Version version = GUI.Version.getVersion(versionVal);
				String xmlData = XML.getElementValue(node, "xmlData");
				messageList.add(new Message(name, version, appendHeader, xmlData));
			}
			// Sorting happens only on load; add appends at the end.
			Collections.sort(messageList);
		} catch (Exception e) {
			// The list holds only part of the file, so it must not be shown or saved over it. A
			// failure the handler did not list is shown here.
			hasError = true;
			if (errorHandler.getErrors().isEmpty())
				JOptionPane.showMessageDialog(null, "Could not read file " + xmlFile + ":\n" + e.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
		}

		// Check for XML errors
		String errors = errorHandler.getErrors();
		// Warnings count too and set hasError.
		if (!errors.isEmpty()) {
			hasError = true;
			String msg = "Please fix the XML error in file " + xmlFile + ":\n";
			JOptionPane.showMessageDialog(null, msg + errors, "XML errors", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Updates the filter list.
	 */
	private void updateFilter() {
		filterList.clear();
		for (Message msg : messageList) {
			if (filter == Filter.V3 && msg.getVersion() == GUI.Version.V3 ||
				filter == Filter.V4 && msg.getVersion() == GUI.Version.V4)
				filterList.add(msg);
		}
		// The whole range is reported as changed, since entries may have been added, removed or
		// reordered.
		fireContentsChanged(this, 0, filterList.size()-1);
	}

	/**
	 * Returns true iff an error occured while reading or parsing the XML file.
	 */
	public boolean hasError() {
		return hasError;
	}

	/**
	 * Sets filter to only show V3 messages.
	 */
	public void viewV3Only() {
		filter = Filter.V3;
		updateFilter();
	}

	/**
	 * Sets filter to only show V4 messages.
	 */
	public void viewV4Only() {
		filter = Filter.V4;
		updateFilter();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<Message> iterator() {
		// Iterates over all messages, ignoring the filter.
		return messageList.iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	@Override
	public Message getElementAt(int index) {
		return filterList.get(index);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.ListModel#getSize()
	 */
	@Override
	public int getSize() {
		return filterList.size();
	}

	/**
	 * Removes the specified message from the message list.
	 */
	public Message remove(int index) {
		// index refers to the filtered view. Message does not override equals, so the full list
		// drops that same object.
		Message message = filterList.remove(index);
		messageList.remove(message);
		updateFilter();
		return message;
	}

	/**
	 * Adds the specified message to this list.
	 */
	public void add(Message message) {
		messageList.add(message);
		updateFilter();
	}

	/**
	 * Should be called whenever a user message was modified.
	 */
	public void messageUpdated() {
		updateFilter();
	}

	private String toXml() {
		StringBuilder b = new StringBuilder();
		// Declares UTF-8 to match the encoding used by saveToFile.
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		b.append("<messages xmlns=\"oaptest-messages\" ");
		b.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n");
		// Every message is written, whatever the current filter.
		for (Message msg : messageList) {
			msg.getXml(b, "\t");
		}
		b.append("</messages>\r\n");

		return b.toString();
	}

	/**
	 * Saves the user message list to file.
	 */
	public void saveToFile() {
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(filename), "UTF-8"))) {
			writer.write(toXml());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * An error handler that stores all error messages based on a parsed XML
	 * file.
	 */
	private class MyErrorHandler implements ErrorHandler {

		private StringBuilder errors;

		public MyErrorHandler() {
			errors = new StringBuilder();
		}

		@Override
		public void error(SAXParseException e) throws SAXParseException {
			appendError("Error", e);
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXParseException {
			appendError("Fatal error", e);
		}

		@Override
		public void warning(SAXParseException e) throws SAXParseException {
			appendError("Warning", e);
		}

		/**
		 * Example entry: "- Error:\n  <message>\n  Line: 3, column: 7.\n".
		 */
		private void appendError(String type, SAXParseException e) {
			errors.append("- " + type + ":\n");
			errors.append("  " + e.getMessage() + "\n");
			errors.append("  Line: " + e.getLineNumber());
			errors.append(", column: " + e.getColumnNumber() + ".\n");
		}

		/**
		 * Returns a String containing all error messages related to the XML
		 * file.
		 */
		public String getErrors() {
			return errors.toString();
		}
	}
}
