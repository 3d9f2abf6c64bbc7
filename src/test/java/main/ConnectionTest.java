/*
 * Drives the whole application through TestApp, mostly against a FakeServer, and checks the
 * visible results. These are the window title, tab titles, log text, menu states, error boxes and
 * the sockets the server sees. The tests cover start-up, where the modal Connect dialog opens over
 * the main frame, and connecting with each connection type and version, then disconnecting. They
 * also check that an empty host or a non-integer port is refused. Three tests cover a lost
 * persistent connection: without auto reconnect, with auto reconnect after a dropped socket, and
 * with five failed retries against a closed server. The last test reads the version text in the
 * About box.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** Start, Connect, Disconnect, a lost connection and the About box. */
class ConnectionTest {

	@Test
	void startShowsTheMainWindowWithTheConnectDialogInFront() throws Exception {
		try (TestApp app = new TestApp()) {
			assertTrue(app.title().endsWith("[disconnected]"));
			assertEquals("Overview", app.tabs().getTitleAt(0));
			assertEquals("Activities (0)", app.tabs().getTitleAt(1));
			JDialog connect = app.dialog("Connect");
			// The dialog must be owned by the main frame, which places it relative to that window.
			assertSame(app.frame, connect.getOwner());
			assertTrue(connect.isModal());
		}
	}

	@Test
	void connectsPersistentThenDisconnects() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent")) {
			assertEquals("OAPTest - [server: 127.0.0.1:" + server.port() + ", version: 4, connection: persistent]",
					app.title());
			assertTrue(app.localPort() > 0);
			assertTrue(app.menuItem("System").isEnabled() && app.menuItem("Messages").isEnabled());
			// A persistent connection shows up as exactly one socket once it reaches the server.
			app.waitUntil("the server to be reached", () -> server.sockets.size() == 1);

			app.menu("File", "Disconnect");
			app.waitUntil("disconnected", () -> app.title().endsWith("[disconnected]"));
			assertTrue(app.log().contains("Disconnected from server"));
			assertFalse(app.menuItem("System").isEnabled());
			// Disconnecting must also close the connection as seen from the server side.
			app.waitUntil("the socket to close", () -> server.sockets.get(0).isClosed());
		}
	}

	@Test
	void connectsMultipleOnAnOwnPort() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "3", "Multiple")) {
			assertEquals("OAPTest - [server: 127.0.0.1:" + server.port() + ", version: 3, connection: multiple]",
					app.title());
			assertTrue(app.log().contains("Using server 127.0.0.1:" + server.port() + " and version 3"));
			assertTrue(app.menuItem("Messages").isEnabled());
		}
	}

	@Test
	void refusesAnEmptyHostAndAPortThatIsNoInteger() throws Exception {
		try (TestApp app = new TestApp()) {
			JDialog connect = app.dialog("Connect");
			// A single space trims to an empty host, which gives "Please enter a host".
			TestApp.run(() -> TestApp.fields(connect).get(0).setText(" "));
			TestApp.click(connect, "Connect");
			assertEquals("Please enter a host", app.errorMessage());

			TestApp.run(() -> {
				TestApp.fields(connect).get(0).setText("127.0.0.1");
				// Clicking only when the box is ticked makes the port field editable; an
				// unconditional click would tick it again.
				if (TestApp.button(connect, "Default port").isSelected())
					TestApp.button(connect, "Default port").doClick();
				// The second text field is the port field; "13x" does not parse as an integer.
				TestApp.fields(connect).get(1).setText("13x");
			});
			TestApp.click(connect, "Connect");
			assertEquals("The port is not an integer", app.errorMessage());
			// Validation returns before connecting, so the dialog stays open and the title still
			// ends in "[disconnected]".
			assertTrue(TestApp.onEdt(connect::isShowing));
			assertTrue(app.title().endsWith("[disconnected]"));
		}
	}

	@Test
	void aLostPersistentConnectionWithoutAutoReconnectClosesAtOnce() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent")) {
			app.waitUntil("the server to be reached", () -> server.sockets.size() == 1);
			server.dropConnections();
			app.waitUntil("disconnected", () -> app.title().endsWith("[disconnected]"));
			assertTrue(app.log().contains("Connection to server closed."));
			assertFalse(app.log().contains("Trying to reconnect"));
			// Exactly one socket shows that no reconnect was attempted.
			assertEquals(1, server.sockets.size());
		}
	}

	@Test
	void aLostPersistentConnectionWithAutoReconnectIsConnectedAgain() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = new TestApp()) {
			app.connect(server.port(), "4", "Persistent", true);
			app.waitUntil("connected", () -> app.title().contains("connection: persistent"));
			app.waitUntil("the server to be reached", () -> server.sockets.size() == 1);
			server.dropConnections();
			// The writer thread of the lost connection may close a new one once more; that too is
			// retried.
			app.waitUntil("connected again", () -> server.sockets.size() >= 2
					&& app.log().contains("Trying to reconnect, try 1 of 5")
					&& app.log().split("Connected to server").length == server.sockets.size() + 1);
			assertTrue(app.title().contains("connection: persistent"));
		}
	}

	@Test
	void aLostPersistentConnectionIsTriedFiveTimesThenClosed() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = new TestApp()) {
			app.connect(server.port(), "4", "Persistent", true);
			app.waitUntil("connected", () -> app.title().contains("connection: persistent"));
			app.waitUntil("the server to be reached", () -> server.sockets.size() == 1);
			// The closed server refuses every retry, so all five tries fail before the title
			// returns to disconnected.
			server.close();
			app.waitUntil("disconnected", () -> app.title().endsWith("[disconnected]"));
			assertTrue(app.log().contains("Trying to reconnect, try 5 of 5"));
			assertTrue(app.log().contains("Failed to reconnect"));
		}
	}

	@Test
	void aboutShowsTheVersion() throws Exception {
		try (TestApp app = new TestApp()) {
			app.menu("Help", "About...");
			// "Message" is the title a plain JOptionPane message dialog gets when none is given.
			JDialog about = app.dialog("Message");
			assertTrue(((String) TestApp.all(about, JOptionPane.class).get(0).getMessage()).contains("Version: 1.1"));
		}
	}
}
