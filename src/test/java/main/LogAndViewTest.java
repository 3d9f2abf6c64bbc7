/*
 * Drives the program through TestApp to check logging to a file and the View menu. Each test
 * starts the program and cancels the Connect dialog that appears at start before using the menus.
 * logToFile sets the Log to file dialog and waits for it to close, and closedPort gives a port
 * with nothing listening, so connecting fails and writes both a connecting line and an error line.
 * File checks poll with waitUntil because the program writes the log on its own threads.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.GUI;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Log to file... and the View menu. */
class LogAndViewTest {

	/** Saves the Log to file dialog with this filename and Enabled state. */
	private static void logToFile(TestApp app, String filename, boolean enabled) throws Exception {
		app.menu("File", "Log to file...");
		JDialog dialog = app.dialog("Log to file");
		TestApp.run(() -> {
			// The check box is clicked rather than set, so its action listeners run as for a user,
			// and only when its state differs from the wanted one.
			if (TestApp.button(dialog, "Enabled").isSelected() != enabled)
				TestApp.button(dialog, "Enabled").doClick();
			TestApp.fields(dialog).get(0).setText(filename);
		});
		TestApp.click(dialog, "Save");
		// Waiting for the dialog to close keeps the next menu action from finding this dialog
		// still showing.
		app.waitUntil("the dialog to close", () -> !dialog.isShowing());
	}

	/** A port that nothing listens on: connecting logs a line and an error line. */
	private static int closedPort() throws Exception {
		// Binding port 0 and closing the socket at once leaves a port number with no listener
		// behind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void logLinesGoToTheFileWhileLoggingIsEnabled(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("oaptest.log");
		int port = closedPort();
		try (TestApp app = new TestApp()) {
			TestApp.click(app.dialog("Connect"), "Cancel");
			logToFile(app, file.toString(), true);
			app.menu("File", "Connect...");
			app.connect(port, "4", "Persistent", false);
			// The file is polled because the program writes it on another thread after the failed
			// connection.
			app.waitUntil("the error line in the file", () -> Files.readString(file).contains("Connection error"));
			assertTrue(Files.readString(file).contains("Connecting to 127.0.0.1:" + port + "..."));

			logToFile(app, file.toString(), false);
			app.menu("File", "Connect...");
			app.connect(port, "3", "Persistent", false);
			// Splitting on the error text gives three pieces when it occurs twice with text after
			// the second, so both attempts have reached the log pane.
			app.waitUntil("a second error line", () -> app.log().split("Connection error").length == 3);
			// Only the first attempt, made while logging was enabled, may have reached the file,
			// so it holds exactly one error line.
			assertEquals(1, Files.readString(file).split("Connection error").length - 1);
		}
	}

	@Test
	void aFileThatCannotBeOpenedGivesAnErrorLineAndLoggingStops(@TempDir Path dir) throws Exception {
		try (TestApp app = new TestApp()) {
			TestApp.click(app.dialog("Connect"), "Cancel");
			// A directory passed as the filename cannot be opened as a log file, which stops
			// logging.
			logToFile(app, dir.toString(), true);
			app.waitUntil("the error line", () -> app.log().contains("Logging to file '" + dir + "' stopped"));

			app.menu("File", "Log to file...");
			JDialog dialog = app.dialog("Log to file");
			// Once logging has stopped, the dialog shows Enabled unticked.
			assertFalse(TestApp.onEdt(() -> TestApp.button(dialog, "Enabled").isSelected()));
		}
	}

	@Test
	void viewMenuHidesThePanesAndOpensTheTabs() throws Exception {
		try (TestApp app = new TestApp()) {
			TestApp.click(app.dialog("Connect"), "Cancel");
			// The log pane is taken as the first scroll pane whose border is a TitledBorder.
			JScrollPane logPane = TestApp.onEdt(() -> TestApp.all(app.frame, JScrollPane.class).stream()
					.filter(pane -> pane.getBorder() instanceof TitledBorder).findFirst().get());

			app.menu("View", "View log window");
			app.waitUntil("the log to hide", () -> !logPane.isVisible());
			// The default passed to getBoolean is the opposite of the expected value, so a missing
			// key fails the assertion too.
			assertFalse(GUI.prefs.getBoolean("overview.view_log_window", true));
			app.menu("View", "View log window");
			app.waitUntil("the log to show", logPane::isVisible);
			assertTrue(GUI.prefs.getBoolean("overview.view_log_window", false));

			app.menu("View", "View detail window");
			// For the detail window only the stored preference is checked.
			app.waitUntil("the details to hide", () -> !GUI.prefs.getBoolean("overview.view_details_window", true));
			// A second click turns the detail window back on.
			app.menu("View", "View detail window");

			app.menu("View", "Open activity tab");
			// Tab index 1 is the activities tab and index 0 the overview tab.
			app.waitUntil("the activity tab", () -> app.tabs().getSelectedIndex() == 1);
			app.menu("View", "Open overview tab");
			app.waitUntil("the overview tab", () -> app.tabs().getSelectedIndex() == 0);
		}
	}
}
