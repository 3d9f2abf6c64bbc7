/*
 * Tests the user message editor and the Send dialog, both of which work on messages.xml in the
 * working directory. keepTheUsersFile and restoreTheUsersFile bracket each test, setting an
 * existing file aside and putting it back afterwards, so each test starts with no file or with one
 * written by writeMessages. Every test connects the program to a FakeServer first. The checks
 * cover the saved file as MessageList loads it again, the errors reported for a file that breaks
 * the schema or holds a version too large to read, and the requests and activity rows that sending
 * produces.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.GUI;
import gui.usermessages.Message;
import gui.usermessages.MessageList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Messages > Edit... and Messages > Send..., with messages.xml in the working directory. */
class MessagesTest {
	/**
	 * A relative path, resolved against the working directory, which is where the program reads
	 * and writes its messages.
	 */
	private static final Path FILE = Path.of("messages.xml");
	/**
	 * Null when no file existed before the test, in which case restoring only deletes the test's
	 * file.
	 */
	private byte[] saved;

	@BeforeEach
	void keepTheUsersFile() throws Exception {
		saved = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
		// Deleting the file makes each test start from no messages unless it writes its own.
		Files.deleteIfExists(FILE);
	}

	@AfterEach
	void restoreTheUsersFile() throws Exception {
		Files.deleteIfExists(FILE);
		if (saved != null)
			Files.write(FILE, saved);
	}

	/**
	 * Writes one message named Ping with the header appended and a ping body. The version text
	 * goes in unchecked, so tests can write values the schema rejects or that are too large to
	 * read.
	 */
	private static void writeMessages(String version) throws Exception {
		Files.writeString(FILE, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<messages xmlns=\"oaptest-messages\">"
				+ "<message><name>Ping</name><appendHeader>true</appendHeader><version>" + version + "</version>"
				+ "<xmlData><![CDATA[<Body service=\"ping\"/>]]></xmlData></message></messages>\n");
	}

	@Test
	void editedMessagesAreSavedAndLoadBackThroughTheSchema() throws Exception {
		// Resources close in reverse order, so the program shuts before the server.
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Multiple")) {
			app.menu("Messages", "Edit...");
			JDialog editor = app.dialog("User messages");
			// The first Add creates one message, which is then selected and edited.
			TestApp.click(editor, "Add");
			TestApp.run(() -> TestApp.all(editor, JList.class).get(0).setSelectedIndex(0));
			TestApp.click(editor, "Edit");
			JDialog edit = app.dialog("Edit user message");
			TestApp.run(() -> {
				// The ampersand must be escaped when saved and come back unchanged when loaded.
				TestApp.fields(edit).get(0).setText("Ping & pong");
				TestApp.all(edit, JTextArea.class).get(0).setText("<Body service=\"ping\">\n<Text>a</Text>\n</Body>");
				TestApp.button(edit, "Append OAP header").setSelected(false);
			});
			TestApp.click(edit, "Ok");
			app.waitUntil("the edit dialog to close", () -> !edit.isShowing());
			// The first combo box is set to its first entry before two more additions; the
			// assertions below expect the message read back first to have version V3.
			TestApp.run(() -> TestApp.all(editor, JComboBox.class).get(0).setSelectedIndex(0));
			TestApp.click(editor, "Add");
			TestApp.click(editor, "Add");
			TestApp.run(() -> TestApp.all(editor, JList.class).get(0).setSelectedIndex(1));
			// Of the three messages, removing the one at index 1 leaves the two that are read
			// back, Message 2 first.
			TestApp.click(editor, "Remove");
			TestApp.click(editor, "Save");
			// Waits for the editor to close and for the file to exist, since Save writes
			// messages.xml.
			app.waitUntil("messages.xml", () -> !editor.isShowing() && Files.exists(FILE));

			List<Message> messages = new ArrayList<>();
			// A new MessageList loads messages.xml from disk, so the assertions check what was
			// saved rather than the editor's state.
			new MessageList().forEach(messages::add);
			assertEquals(2, messages.size());
			assertEquals("Message 2", messages.get(0).getName());
			assertEquals(GUI.Version.V3, messages.get(0).getVersion());
			assertTrue(messages.get(0).isAppendHeader());
			assertEquals("Ping & pong", messages.get(1).getName());
			assertEquals(GUI.Version.V4, messages.get(1).getVersion());
			assertFalse(messages.get(1).isAppendHeader());
			assertEquals("<Body service=\"ping\">\n<Text>a</Text>\n</Body>", messages.get(1).getXmlData());
		}
	}

	@Test
	void aFileThatBreaksTheSchemaOrCannotBeReadWholeIsReportedAndNotOpened() throws Exception {
		writeMessages("four");
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Multiple")) {
			app.menu("Messages", "Edit...");
			// "four" is not an integer, so the file fails the schema and an XML errors dialog
			// appears instead of the editor.
			JDialog errors = app.dialog("XML errors");
			TestApp.run(errors::dispose);
			Thread.sleep(300);
			// After a short wait no dialog may be showing, which shows that the editor did not
			// open behind the errors dialog.
			assertEquals(null, TestApp.onEdt(() -> TestApp.showing(JDialog.class, d -> true)));

			// The schema takes any integer, but reading stops at one too large for a version.
			writeMessages("99999999999");
			app.menu("Messages", "Edit...");
			// The error message names the value that could not be read as a version.
			assertTrue(app.errorMessage().contains("99999999999"));
			Thread.sleep(300);
			assertEquals(null, TestApp.onEdt(() -> TestApp.showing(JDialog.class, d -> true)));
		}
	}

	@Test
	void sendRunsTheMessageAsAnActivityCountingTheRequiredResponses() throws Exception {
		writeMessages("4");
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent")) {
			// Acceptance and delivery, of which only the required delivery counts.
			server.answer = request -> FakeServer.response(FakeServer.attribute(request, "id"), "4", 1, 200)
					+ FakeServer.response(FakeServer.attribute(request, "id"), "4", 3, 200);
			app.menu("Messages", "Send...");
			JDialog send = app.dialog("Send user message");
			TestApp.run(() -> {
				// Field 1 holds the number of messages to send, which the activity row later shows
				// as "3 of 3".
				TestApp.fields(send).get(0).setText("100");
				TestApp.fields(send).get(1).setText("3");
				TestApp.button(send, "Availability").setSelected(false);
				// With only Delivery ticked, each request asks for delivery status alone, so only
				// the type 3 reply counts as a required response.
				TestApp.button(send, "Delivery").setSelected(true);
			});
			TestApp.click(send, "Send");

			JTable activities = app.table(1);
			// Column 4 reaches 3 once each of the three requests has its required response; the
			// acceptance replies are not counted.
			app.waitUntil("three responses", () -> activities.getRowCount() == 1 && activities.getValueAt(0, 4).equals(3));
			assertEquals("3 of 3", activities.getValueAt(0, 2));
			assertEquals("Delivery", activities.getValueAt(0, 3));
			// Column 5 stays 0 because every reply has code 200.
			assertEquals(0, activities.getValueAt(0, 5));
			assertEquals(3, server.requests("ping").size());
			String request = server.requests("ping").get(0);
			assertTrue(request.contains("<DeliveryStatus />") && !request.contains("AvailabilityStatus"));
			JTable overview = app.table(0);
			String activityId = String.valueOf(activities.getValueAt(0, 0));
			// Each of the three requests must appear as an overview row whose service column holds
			// ping and whose column 2 holds the activity's id.
			assertEquals(3, TestApp.onEdt(() -> {
				int rows = 0;
				for (int row = 0; row < overview.getRowCount(); row++)
					if (overview.getValueAt(row, 3).equals("ping") && overview.getValueAt(row, 2).equals(activityId))
						rows++;
				return rows;
			}));

			// From here on the server copies the request's own version into its reply and answers
			// with code 400.
			server.answer = request2 -> FakeServer.response(FakeServer.attribute(request2, "id"),
					FakeServer.attribute(request2, "version"), 1, 400);
			app.menu("Messages", "Send...");
			JDialog sendAsV2 = app.dialog("Send user message");
			TestApp.run(() -> TestApp.fields(sendAsV2).get(1).setText("1"));
			// Send as OAPV2 puts version 2 on the request; the reply copies it, and the program
			// logs the mismatch against the connection's version 4.
			TestApp.click(sendAsV2, "Send as OAPV2");
			app.waitUntil("a version 2 request", () -> server.requests("ping").size() == 4);
			// Index 3 is the fourth ping request, the one just sent as version 2.
			assertTrue(server.requests("ping").get(3).contains("version=\"2\""));
			app.waitUntil("the wrong version", () -> app.log().contains(
					"Received response with wrong version (got: 2.0, wanted: 4.0)"));
		}
	}

	@Test
	void sendAsOapv2FromAVersion3ConnectionSendsVersion2() throws Exception {
		writeMessages("3");
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "3", "Persistent")) {
			app.menu("Messages", "Send...");
			JDialog send = app.dialog("Send user message");
			TestApp.run(() -> TestApp.fields(send).get(1).setText("1"));
			TestApp.click(send, "Send as OAPV2");
			app.waitUntil("a request", () -> server.requests("ping").size() == 1);
			// On a version 3 connection the request root carries version "2.0", while the other
			// messages are sent with the connection's own version.
			assertTrue(server.requests("ping").get(0).contains("<OAP-request version=\"2.0\""));
		}
	}
}
