package gui;

import activity.ActivityData;
import activity.ActivityManager;

import gui.tab.ActivityTab;
import gui.tab.OverviewTab;
import gui.tab.Request;
import gui.tab.Response;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import network.Connection;
import network.ConnectionHandler;
import network.PacketHandler;
import network.SupervisionHandler;

/**
 * GUI which is the interface for the user.
 * It contains the main frame and all the components.
 * Also ties the connection and packet handler together with the GUI.
 */
public class GUI implements Observer {
	/**
	 * Shared preferences node under the user root. Dialogs in this package store their settings
	 * here too.
	 */
	public static final Preferences prefs = Preferences.userRoot().node("OAPTEST_PREFERENCES");

	/**
	 * These indices must match the order the tabs are added in init. The mnemonics and
	 * clearCurrentTab depend on them.
	 */
	private static final int TAB_INDEX_OVERVIEW = 0;
	private static final int TAB_INDEX_ACTIVITY = 1;

	private static Version version;

	private JFrame frame;
	private ConnectionHandler connectionHandler;
	private PacketHandler packetHandler;
	private ActivityManager activityManager;
	private SupervisionHandler supervisionHandler;

	// Components
	private Menu menu;
	private JTabbedPane tabbedPane;
	private OverviewTab overviewTab;
	private ActivityTab activityTab;

	/**
	 * Synchronized because the version is set from outside and read on the event dispatch thread
	 * in setConnected.
	 */
	public static synchronized Version getVersion() {
		return version;
	}

	public static synchronized void setVersion(Version version) {
		GUI.version = version;
	}

	/**
	 * Create a new GUI object with references to the connection and
	 * packet handler.
	 * @param connectionHandler
	 * @param packetHandler
	 * @param activityManager
	 * @param supervisionHandler
	 */
	public GUI(ConnectionHandler connectionHandler, PacketHandler packetHandler,
			ActivityManager activityManager, SupervisionHandler supervisionHandler) {
		this.connectionHandler = connectionHandler;
		this.packetHandler = packetHandler;
		this.activityManager = activityManager;
		this.supervisionHandler = supervisionHandler;
	}

	/**
	 * Builds and draws the GUI on the event dispatch thread and waits for it.
	 */
	public void initGui() {
		// Init the GUI
		try {
			// Blocks until init has run, so the frame, tabs and menu exist before any later
			// invokeLater task uses them. Must not be called from the event dispatch thread
			// itself. Any failure ends the process with status 1.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					init();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Initialise the GUI.
	 * Add components to the window and add default keyboard events.
	 */
	private void init() {
		frame = new JFrame();

		tabbedPane = new JTabbedPane();
		overviewTab = new OverviewTab(this, packetHandler);
		activityTab = new ActivityTab(activityManager, tabbedPane);

		tabbedPane.addTab("Overview", overviewTab);
		tabbedPane.addTab("Activities (0)", activityTab);
		tabbedPane.setMnemonicAt(TAB_INDEX_OVERVIEW, KeyEvent.VK_O);
		tabbedPane.setMnemonicAt(TAB_INDEX_ACTIVITY, KeyEvent.VK_A);

		frame.add(tabbedPane);

		// Created after the tabs because the overview tab and the frame are passed to it.
		menu = new Menu(this, connectionHandler, packetHandler, overviewTab, activityManager,
				supervisionHandler, frame);
		frame.setJMenuBar(menu);

		frame.setPreferredSize(new Dimension(1000, 800));
		// The preferred size is set first so that pack produces a 1000x800 window.
		frame.pack();
		frame.setTitle("OAPTest - [disconnected]");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	/**
	 * Remove all messages from the current selected tab.
	 * This will only work for the following tabs:
	 * 	- overview
	 * 	- activity
	 */
	protected void clearCurrentTab() {
		// Other tab indices are ignored. Components are touched directly, so this must run on the
		// event dispatch thread.
		switch (tabbedPane.getSelectedIndex()) {
			case TAB_INDEX_ACTIVITY:
				activityManager.clear();
				activityTab.clearAll();
				break;
			case TAB_INDEX_OVERVIEW:
				overviewTab.clearAll();
				break;
		}
	}

	/**
	 * Remove all messages from all tabs.
	 */
	protected void clearAll() {
		// The activity data and tab are cleared on the caller's thread. Only the overview tab is
		// cleared later, on the event dispatch thread.
		activityManager.clear();
		activityTab.clearAll();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				overviewTab.clearAll();
			}
		});
	}

	/**
	 * Move the current view to the overview tab.
	 */
	protected void openOverviewTab() {
		tabbedPane.setSelectedIndex(TAB_INDEX_OVERVIEW);
	}

	/**
	 * Move the current view to the activity tab.
	 */
	protected void openActivityTab() {
		tabbedPane.setSelectedIndex(TAB_INDEX_ACTIVITY);
	}

	/**
	 * Open a ConnectDialog.
	 */
	public void viewConnectDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new ConnectDialog(connectionHandler, frame);
			}
		});
	}

	/**
	 * Notifies this class that the connection is closed.
	 */
	public void setDisconnected() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.setTitle("OAPTest - [disconnected]");
				menu.setDisconnected();
			}
		});
	}

	/**
	 * Notifies this class that the connection is established.
	 * @param host the server used.
	 * @param connectionType the type of connection used.
	 */
	public void setConnected(final String host, final Connection.ConnectionType connectionType) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Any connection type other than MULTIPLE is shown as persistent.
				String typeName = "persistent";

				if (connectionType == Connection.ConnectionType.MULTIPLE)
					typeName = "multiple";

				// A version must be set before this runs, since getVersion() is dereferenced. The
				// double is truncated, e.g. V4 gives 4.
				int versionNumber = (int) getVersion().value();
				frame.setTitle("OAPTest - [server: " + host + ", version: " + versionNumber + ", connection: " + typeName
						+ "]");

				// Different message to log depending on connection type
				if(connectionType == Connection.ConnectionType.MULTIPLE) {
					overviewTab.log.appendSystemMessage("Using server " + host + " and version " + versionNumber);
				} else {
					overviewTab.log.appendSystemMessage("Connected to server " + host + " using version " + versionNumber);
				}

				menu.setConnected();
			}
		});
	}

	/**
	 * Add a response to the gui.
	 * @param requestDirection direction that the corresponding request was sent.
	 * @param id the Id of the corresponding request.
	 * @param type the type of the response.
	 * @param code the code of the response.
	 * @param xml the XML of the response.
	 * @param error whether the response is known to be faulty.
	 */
	public void addResponse(final Request.Direction requestDirection, final String id, final int type, final int code,
			final String xml, final boolean error) {

		// Create the new response
		final Response response = new Response (type, code, xml, error);

		// Let the event dispatch thread add it so this method returns immediately
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The Response was built on the calling thread. Only the insertion waits for the
				// event dispatch thread.
				overviewTab.addResponse(requestDirection, id, response);
			}
		});
	}

	/**
	 * Add a request to the gui.
	 * @param direction direction that the request is sent.
	 * @param service which service was used in this request.
	 * @param requestId the Id of the request.
	 * @param activityId the id of the activity that sent it, or empty.
	 * @param data the data stored in this request message.
	 */
	public void addRequest(final Request.Direction direction, final String service, final String requestId,
			final String activityId, final String data) {
		// Create the new request
		final Request request = new Request(direction, service, requestId, activityId, data);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				overviewTab.addRequest(request);
			}
		});
	}

	/**
	 * Indicate that an error has occurred when sending a request.
	 */
	public void addRequestSendError(final String service, final String requestId, final String info) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				String errMsg = "Failed to send request";

				// A null info is left out of the message, and a null service shows as <Unknown>.
				if(info != null) {
					errMsg = errMsg + " (" + info + ")";
				}

				errMsg = errMsg + ", Id: " + requestId;
				errMsg = errMsg + ", Service: '" + (service != null ? service : "<Unknown>") + "'";

				overviewTab.log.appendErrorMessage(errMsg);
				// Request send errors are marked on OUT rows, while response send errors are
				// marked on IN rows.
				overviewTab.addSendError(Request.Direction.OUT, requestId);
			}
		});
	}

	/**
	 * Indicate that an error has occurred when sending a response.
	 */
	public void addResponseSendError(final String service, final String requestId, final String info) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				String errMsg = "Failed to send response";

				if(info != null) {
					errMsg = errMsg + " (" + info + ")";
				}

				errMsg = errMsg + ", Id: " + requestId;
				errMsg = errMsg + ", Service: '" + (service != null ? service : "<Unknown>") + "'";

				overviewTab.log.appendErrorMessage(errMsg);
				overviewTab.addSendError(Request.Direction.IN, requestId);
			}
		});
	}

	/**
	 * Add a message to the log.
	 * @param text the text to add.
	 */
	public void logMessage(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				overviewTab.log.appendMessage(text);
			}
		});
	}

	/**
	 * Add a system message to the log.
	 * @param text the text to add.
	 */
	public void logSystemMessage(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				overviewTab.log.appendSystemMessage(text);
			}
		});
	}

	/**
	 * Show an error message.
	 * @param text the text displayed.
	 */
	public void logErrorMessage(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				overviewTab.log.appendErrorMessage(text);
			}
		});
	}

	/**
	 * Adds an activity to the table in the activity tab.
	 * Updates the text on the tab to contain the total number of activities.
	 * @param activityData the newly created activity to add to the table.
	 */
	public void addActivity(final ActivityData activityData) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				activityTab.updateNumberActivities();
				activityTab.activityTableModel.addActivity(activityData);
			}
		});
	}

	/**
	 * Removes this activity from the table. Updates the text on the tab
	 * to contain the total number of activities.
	 * @param activityId the id of the activity to remove.
	 */
	public void removeActivity(final int activityId) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				activityTab.updateNumberActivities();
				activityTab.activityTableModel.removeActivity(activityId);
			}
		});
	}

	/**
	 * Updates the table for a modified ActivityData object.
	 * @param observable the activity which was changed.
	 */
	@Override
	public void update(Observable observable, Object arg1) {
		// Observables other than ActivityData are ignored.
		if (observable instanceof ActivityData) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activityTab.updateNumberActivities();
					activityTab.activityTableModel.activityUpdated((ActivityData)observable);
				}
			});
		}
	}

	/**
	 * Enum describing the OAP versions used clients.
	 */
	public static enum Version {
		V3(3),
		V4(4),
		/**
		 * VBAD carries value 2 and is reachable through getVersion(2).
		 */
		VBAD(2);

		private final double value;

		Version(double value) {
			this.value = value;
		}

		public double value() {
			return value;
		}

		/**
		 * Returns the version object for the provided value if it exists,
		 * null otherwise.
		 * @param value the value associated to a version to find.
		 * @return the version corresponding to the value provided, null otherwise.
		 */
		public static Version getVersion(int value) {
			// This mapping is kept by hand rather than read from value, so a new constant must be
			// added here too. Any other number returns null, so callers must check the result.
			if(value == 3) {
				return V3;
			} else if (value == 4) {
				return V4;
			} else if (value == 2) {
				return VBAD;
			}

			return null;
		}
	}
}
