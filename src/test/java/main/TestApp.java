/*
 * Starts the program through Main and drives it through its windows as a user would. Every read or
 * change of Swing components goes through onEdt or run on the event dispatch thread. Buttons and
 * menu items are clicked with invokeLater so that a modal dialog they open cannot block the test
 * thread, and callers follow with dialog or waitUntil, which poll through waitFor every 50 ms for
 * up to 15 seconds. Components are found by walking the component tree with all, and buttons by
 * their text. close disposes the dialogs, disconnects when Disconnect is enabled and disposes the
 * main window.
 */
package main;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * The program started as its users start it, through Main, and driven through its own windows.
 */
class TestApp implements AutoCloseable {
	final JFrame frame;

	TestApp() throws Exception {
		new Main();
		// The main window is the showing frame whose title starts with OAPTest.
		frame = waitFor("the main window", () -> showing(JFrame.class, f -> f.getTitle().startsWith("OAPTest")));
	}

	/** Starts the program and connects it to the server on 127.0.0.1. */
	static TestApp connected(FakeServer server, String version, String connectionType) throws Exception {
		TestApp app = new TestApp();
		app.connect(server.port(), version, connectionType, false);
		// Once connected, the title names the connection type in lower case, such as "connection:
		// persistent" for Persistent.
		app.waitUntil("connected", () -> app.frame.getTitle().contains("connection: " + connectionType.toLowerCase()));
		return app;
	}

	void connect(int port, String version, String connectionType, boolean autoReconnect) throws Exception {
		JDialog dialog = dialog("Connect");
		run(() -> {
			fields(dialog).get(0).setText("127.0.0.1");
			// Default port is unticked through a click so that the port field set below is used.
			if (button(dialog, "Default port").isSelected())
				button(dialog, "Default port").doClick();
			all(dialog, JComboBox.class).get(0).setSelectedItem(version);
			all(dialog, JComboBox.class).get(1).setSelectedItem(connectionType);
			fields(dialog).get(1).setText(String.valueOf(port));
			button(dialog, "Auto reconnect").setSelected(autoReconnect);
		});
		click(dialog, "Connect");
		waitUntil("the connect dialog to close", () -> !dialog.isShowing());
	}

	/** Add client with an update time (null for none) and a supervision interval. */
	void addClient(Integer updateTime, String interval) throws Exception {
		menu("System", "Add client...");
		JDialog dialog = dialog("Add client");
		run(() -> {
			// Update time is toggled only when its state differs from the wanted one; a null
			// update time wants it off.
			if (button(dialog, "Update time").isSelected() != (updateTime != null))
				button(dialog, "Update time").doClick();
			if (updateTime != null)
				fields(dialog).get(0).setText(String.valueOf(updateTime));
			fields(dialog).get(1).setText(interval);
		});
		click(dialog, "Ok");
	}

	String title() throws Exception {
		return onEdt(frame::getTitle);
	}

	String log() throws Exception {
		return onEdt(() -> all(frame, JTextPane.class).get(0).getText());
	}

	int localPort() throws Exception {
		// The first "Listening on port" line in the log gives the program's own port.
		Matcher matcher = Pattern.compile("Listening on port (\\d+)").matcher(log());
		if (!matcher.find())
			fail("no local port in the log");
		return Integer.parseInt(matcher.group(1));
	}

	JTabbedPane tabs() throws Exception {
		return onEdt(() -> all(frame, JTabbedPane.class).get(0));
	}

	/** The table of the tab with this index: 0 overview, 1 activities. */
	JTable table(int tab) throws Exception {
		// The first table inside the tab's component, searched depth first.
		return onEdt(() -> all((Container) tabs().getComponentAt(tab), JTable.class).get(0));
	}

	/** Clicks the menu item at the end of the path, without waiting for what it opens. */
	void menu(String... path) throws Exception {
		JMenuItem item = menuItem(path);
		// invokeLater keeps a modal dialog opened by the item from blocking this thread.
		SwingUtilities.invokeLater(item::doClick);
	}

	JMenuItem menuItem(String... path) throws Exception {
		return onEdt(() -> {
			// The walk starts at the menu bar and descends one level for each text in the path.
			MenuElement element = frame.getJMenuBar();
			for (String text : path) {
				element = child(element, text);
				if (element == null)
					fail("no menu item " + text);
			}
			return (JMenuItem) element;
		});
	}

	private static MenuElement child(MenuElement parent, String text) {
		for (MenuElement child : parent.getSubElements()) {
			if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText()))
				return child;
			// A menu holds its items in its popup menu.
			MenuElement found = child instanceof JPopupMenu ? child(child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Waits for a showing dialog with this title. */
	JDialog dialog(String title) throws Exception {
		return waitFor("the dialog " + title, () -> showing(JDialog.class, d -> title.equals(d.getTitle())));
	}

	/** Waits for an error message, returns its text and closes it. */
	String errorMessage() throws Exception {
		JDialog dialog = dialog("Error");
		// The message is cast to String, so an option pane whose message is not a String throws
		// ClassCastException here.
		String message = onEdt(() -> (String) all(dialog, JOptionPane.class).get(0).getMessage());
		run(dialog::dispose);
		return message;
	}

	void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// waitFor treats null as not yet, so a false condition is turned into null.
		waitFor(what, () -> condition.call() ? true : null);
	}

	@Override
	public void close() throws Exception {
		// Dialogs left open by a test are disposed first, then Disconnect is clicked if it is
		// enabled, and the main window is disposed.
		run(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog)
					window.dispose();
		});
		JMenuItem disconnect = menuItem("File", "Disconnect");
		run(() -> {
			if (disconnect.isEnabled())
				disconnect.doClick();
			frame.dispose();
		});
	}

	static <T> T waitFor(String what, Callable<T> value) throws Exception {
		// Each poll runs the callable on the event thread, with 50 ms between polls until the
		// 15-second deadline.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			T result = onEdt(value);
			if (result != null)
				return result;
			Thread.sleep(50);
		}
		// fail throws, so the return below is never reached.
		fail("timed out waiting for " + what);
		return null;
	}

	static <T> T onEdt(Callable<T> callable) throws Exception {
		// Called on the event thread, invokeAndWait would throw, so the callable runs directly.
		if (SwingUtilities.isEventDispatchThread())
			return callable.call();
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// Exceptions from the callable are carried back and rethrown on the caller's thread;
		// Errors, such as fail's, are not caught here, and invokeAndWait wraps them in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	static void run(Runnable runnable) throws Exception {
		onEdt(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * The first showing window of the type that passes the predicate, in Window.getWindows order,
	 * or null if there is none.
	 */
	static <T extends Window> T showing(Class<T> type, Predicate<T> predicate) {
		for (Window window : Window.getWindows())
			if (window.isShowing() && type.isInstance(window) && predicate.test(type.cast(window)))
				return type.cast(window);
		return null;
	}

	static void click(Container root, String text) {
		// The button is looked up later on the event thread, so a missing button makes fail throw
		// there rather than to the caller.
		SwingUtilities.invokeLater(() -> button(root, text).doClick());
	}

	static AbstractButton button(Container root, String text) {
		for (AbstractButton button : all(root, AbstractButton.class))
			if (text.equals(button.getText()))
				return button;
		fail("no button " + text);
		return null;
	}

	static List<JTextField> fields(Container root) {
		return all(root, JTextField.class);
	}

	/** Every component of this type below root, in layout order. */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : root.getComponents()) {
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				found.addAll(all((Container) component, type));
		}
		return found;
	}
}
