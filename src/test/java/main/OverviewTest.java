/*
 * Exercises the Overview tab: the rows for requests sent and received, the details list and XML
 * pane of a selected row, the IN and OUT filter and clearing the tab. Further tests check how the
 * program logs faulty responses and how it answers requests that reach it from outside. Every test
 * connects to a FakeServer and reads the window through TestApp. For incoming requests a test
 * opens a socket to the port the program logs as listening on and writes USER_DATA_REQUEST, and
 * the answers are then read from the FakeServer or from that socket.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.GUI;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** The Overview tab, the responses from the server and the requests that it sends. */
class OverviewTest {
	/**
	 * A request with id 77 for service User_data that asks for both availability and delivery
	 * status.
	 */
	private static final String USER_DATA_REQUEST = "<OAP-request version=\"4\" id=\"77\">\n<Header>\n"
			+ "<AvailabilityStatus />\n<DeliveryStatus />\n</Header>\n<Body service=\"User_data\">hello</Body>\n"
			+ "</OAP-request>\n";

	/**
	 * The texts of all labels are joined with "|", so neighbouring counters can be matched as one
	 * string, such as "Total requests: 0|Total responses: 0".
	 */
	private static String labels(TestApp app) throws Exception {
		return TestApp.onEdt(() -> TestApp.all(app.frame, JLabel.class).stream().map(JLabel::getText)
				.collect(Collectors.joining("|")));
	}

	@Test
	void overviewShowsEachRequestWithItsResponses() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent")) {
			app.menu("System", "Start subscription", "User data");
			// The response counter shows that the reply has been handled before the table and
			// details are read.
			app.waitUntil("the response", () -> labels(app).contains("Total responses: 1"));
			String request = server.requests("subscriptionStart").get(0);
			String id = FakeServer.attribute(request, "id");
			JTable table = app.table(0);
			JPanel overview = (JPanel) app.tabs().getComponentAt(0);
			assertTrue(labels(app).contains("Total requests: 1"));
			// Column 1 holds the direction, column 3 the service and column 4 the request id.
			assertEquals("OUT", String.valueOf(table.getValueAt(0, 1)));
			assertEquals("subscriptionStart", table.getValueAt(0, 3));
			assertEquals(id, table.getValueAt(0, 4));

			TestApp.run(() -> table.setRowSelectionInterval(0, 0));
			JList<?> details = TestApp.onEdt(() -> TestApp.all(overview, JList.class).get(0));
			// Entry 0 is the request and entry 2 its response; entry 1 is not checked.
			assertEquals("[1] Request (id: " + id + ")", details.getModel().getElementAt(0));
			assertEquals("[2] Response, Status: Acceptance, Code: 200", details.getModel().getElementAt(2));
			JTextArea xml = TestApp.onEdt(() -> TestApp.all(overview, JTextArea.class).get(0));
			// The raw XML setting is kept in preferences across runs, so it is switched off first
			// if it is on before pretty output is expected.
			if (GUI.prefs.getBoolean("overview.view_raw_xml", false))
				TestApp.click(overview, "View raw XML");
			// Pretty output indents each level by two spaces.
			app.waitUntil("pretty XML", () -> xml.getText().contains("\n  <Body service=\"subscriptionStart\">\n"
					+ "    <Service>User_data</Service>\n"));
			TestApp.click(overview, "View raw XML");
			// Stripping both texts lets the raw XML match the received request whatever line end
			// follows it.
			app.waitUntil("raw XML", () -> xml.getText().strip().equals(request.strip()));
			// Toggling the view stores the new state in preferences.
			assertTrue(GUI.prefs.getBoolean("overview.view_raw_xml", false));

			JComboBox<?> filter = TestApp.onEdt(() -> TestApp.all(overview, JComboBox.class).get(0));
			TestApp.run(() -> filter.setSelectedItem("View IN only"));
			// The row count is read right after the change on the event thread, with no wait
			// between.
			assertEquals(0, table.getRowCount());
			TestApp.run(() -> filter.setSelectedItem("View OUT only"));
			assertEquals(1, table.getRowCount());

			app.menu("View", "Clear current tab");
			app.waitUntil("an empty overview", () -> table.getModel().getRowCount() == 0);
			assertTrue(labels(app).contains("Total requests: 0|Total responses: 0"));
			assertEquals("", app.log());
		}
	}

	@Test
	void responsesAreMatchedByIdAndFaultyOnesLogged() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent")) {
			// Each pair is a reply and the log text it must cause: XML whose Status is never
			// closed, a response with no id, a wrong version, an id that matches no request, and
			// code 500.
			String[][] answers = {
				{ "<OAP-response id=\"1\">\n<Status>\n</OAP-response>", "XML error in message from server: " },
				{ FakeServer.response("1", "4", 1, 200).replace(" id=\"1\"", ""), "Failed to find id in incoming response" },
				{ FakeServer.response("ID", "3.0", 1, 200), "Received response with wrong version (got: 3.0, wanted: 4.0)" },
				{ FakeServer.response("abc", "4", 1, 200), "Failed to find request with id abc" },
				{ FakeServer.response("ID", "4", 1, 500), "Response received, Status: Acceptance, Code: 500" } };
			for (String[] answer : answers) {
				// "ID" is replaced by the request's id, so only the replies meant to match a
				// request do; "1" and "abc" match none.
				server.answer = request -> answer[0].replace("ID", FakeServer.attribute(request, "id"));
				app.menu("System", "Start subscription", "User data");
				app.waitUntil(answer[1], () -> app.log().contains(answer[1]));
			}
			JTable table = app.table(0);
			// Each of the five subscription requests has its own row.
			assertEquals(5, table.getRowCount());
			// Row 4, answered with code 500, is drawn in red, while row 2, answered with the wrong
			// version, is not.
			assertEquals(Color.red, TestApp.onEdt(() -> table.prepareRenderer(table.getCellRenderer(4, 0), 4, 0)
					.getForeground()));
			assertFalse(Color.red.equals(TestApp.onEdt(() -> table.prepareRenderer(table.getCellRenderer(2, 0), 2, 0)
					.getForeground())));
		}
	}

	@Test
	void requestsFromTheServerAreAnsweredOnThePersistentConnection() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent");
				Socket socket = new Socket("127.0.0.1", app.localPort())) {
			// Availability code 0 disables the availability response.
			TestApp.run(() -> TestApp.all(app.frame, JFormattedTextField.class).get(1).setValue(0));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(USER_DATA_REQUEST);
			out.flush();

			app.waitUntil("the delivery response", () -> server.received.stream().anyMatch(
					xml -> xml.contains("id=\"77\"") && xml.contains("<Type>3</Type><Code>200</Code>")));
			assertTrue(server.received.stream().anyMatch(xml -> xml.contains("id=\"77\"") && xml.contains("<Type>1</Type>")));
			// With availability code 0, no type 2 response reaches the server.
			assertFalse(server.received.stream().anyMatch(xml -> xml.contains("<Type>2</Type>")));
			JTable table = app.table(0);
			// A request received from outside is shown as an IN row with its own service and id.
			assertEquals("IN", String.valueOf(table.getValueAt(0, 1)));
			assertEquals("User_data", table.getValueAt(0, 3));
			assertEquals("77", table.getValueAt(0, 4));
		}
	}

	@Test
	void requestsFromTheServerAreAnsweredOnTheirOwnConnection() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Multiple");
				Socket socket = new Socket("127.0.0.1", app.localPort())) {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(USER_DATA_REQUEST);
			out.flush();
			// Shutting the output ends the request stream; reading lines then blocks until the
			// program closes the connection and gathers everything it wrote.
			socket.shutdownOutput();

			String responses = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
					.lines().collect(Collectors.joining("\n"));
			// Responses of types 1 to 3, each with code 200, must come back on this socket.
			for (int type = 1; type <= 3; type++)
				assertTrue(responses.contains("id=\"77\"><Status><Type>" + type + "</Type><Code>200</Code>"), responses);
			app.waitUntil("the IN row", () -> app.table(0).getRowCount() == 1);
		}
	}
}
