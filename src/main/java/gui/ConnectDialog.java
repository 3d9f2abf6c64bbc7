/*
 * Builds the connect dialog from stored preferences, lays out one row each for host, version,
 * connection type, port, auto reconnect and the buttons, and shows it modally, blocking the
 * constructor until it is disposed. updatePortField keeps the port field in step with the
 * default-port box and the chosen version; it runs once at start and again on every change to
 * either control. On Connect, actionPerformed checks the host and, when needed, the port, then
 * sets the GUI version, the connection type and connects, in that order, and finally stores the
 * inputs and closes. If a check fails, an error box is shown and the dialog stays open.
 */
package gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import network.Connection;
import network.ConnectionHandler;
import network.VersionDataV3;
import network.VersionDataV4;

/**
 * Modal dialog which takes the server, version and connection settings and connects. The last
 * values are remembered.
 */
public class ConnectDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static final String PREFS_HOST = "connect.host";
	/**
	 * Combo box positions are stored rather than their labels, so reordering the items changes
	 * what a stored index selects.
	 */
	private static final String PREFS_VERSION_INDEX = "connect.version_index";
	private static final String PREFS_CONNECTION_INDEX = "connect.connection_index";
	private static final String PREFS_DEFAULT_PORT = "connect.default_port";
	private static final String PREFS_PORT = "connect.port";
	private static final String PREFS_AUTO_RECONNECT = "connect.auto_reconnect";

	// The index of a version in versionBox
	private static final int INDEX_V3 = 0;

	private final ConnectionHandler connectionHandler;

	// Components
	private JTextField hostField;
	private JComboBox versionBox;
	private JComboBox connectionBox;
	private JCheckBox defaultPortBox;
	private JTextField portField;
	private JCheckBox autoReconnectBox;
	private JButton connectButton;
	private JButton cancelButton;

	public ConnectDialog(ConnectionHandler connectionHandler, JFrame owner) {
		super(owner);
		this.connectionHandler = connectionHandler;

		setLayout(new GridBagLayout());

		hostField = new JTextField(GUI.prefs.get(PREFS_HOST, "localhost"));
		hostField.setPreferredSize(new Dimension(250, 20));

		versionBox = new JComboBox(new String[] { "3", "4" });
		// The default index 1 selects "4".
		versionBox.setSelectedIndex(GUI.prefs.getInt(PREFS_VERSION_INDEX, 1));
		// Changing the version refreshes the port field, because the default port depends on the
		// version.
		versionBox.addActionListener(this);

		// The items follow the order of Connection.ConnectionType.
		connectionBox = new JComboBox(new String[] { "Persistent", "Multiple" });
		// The default index 0 selects "Persistent".
		connectionBox.setSelectedIndex(GUI.prefs.getInt(PREFS_CONNECTION_INDEX, 0));

		defaultPortBox = new JCheckBox("Default port");
		defaultPortBox.setSelected(GUI.prefs.getBoolean(PREFS_DEFAULT_PORT, true));
		defaultPortBox.addActionListener(this);
		// The stored custom port is shown only if the default-port box starts unticked; otherwise
		// updatePortField overwrites it on the next line.
		portField = new JTextField(GUI.prefs.get(PREFS_PORT, ""));
		portField.setPreferredSize(new Dimension(80, 20));
		// This must come after versionBox and defaultPortBox exist, since it reads both.
		updatePortField();

		autoReconnectBox = new JCheckBox("Auto reconnect");
		autoReconnectBox.setSelected(GUI.prefs.getBoolean(PREFS_AUTO_RECONNECT, true));

		connectButton = new JButton("Connect");
		connectButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		// Cancel and Escape share the "close" command, so both dispose without connecting.
		cancelButton.setActionCommand("close");

		add(label("Host: "), new MyGridBagConstraints(0, 0));
		add(hostField, new MyGridBagConstraints(0, 1, 1, 2));
		add(label("Version: "), new MyGridBagConstraints(1, 0));
		add(versionBox, new MyGridBagConstraints(1, 1));
		add(label("Connection: "), new MyGridBagConstraints(2, 0));
		add(connectionBox, new MyGridBagConstraints(2, 1));
		add(label("Port: "), new MyGridBagConstraints(3, 0));
		add(defaultPortBox, new MyGridBagConstraints(3, 1));
		add(portField, new MyGridBagConstraints(3, 2));
		add(autoReconnectBox, new MyGridBagConstraints(4, 1));
		add(connectButton, new MyGridBagConstraints(5, 1));
		add(cancelButton, new MyGridBagConstraints(5, 2));

		getRootPane().setDefaultButton(connectButton);
		getRootPane().registerKeyboardAction(this, "close",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();

		setLocationRelativeTo(owner);
		setTitle("Connect");
		setResizable(false);
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * The fixed 90 by 24 size, right aligned, keeps the label column the same width on every row.
	 */
	private static JLabel label(String text) {
		JLabel label = new JLabel(text, SwingConstants.RIGHT);
		label.setPreferredSize(new Dimension(90, 24));
		return label;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Source checks run first, so a click on either control only refreshes the port field.
		if (e.getSource() == versionBox || e.getSource() == defaultPortBox) {
			updatePortField();
		} else if (e.getActionCommand().equals("close")) {
			dispose();
		} else if (e.getSource() == connectButton) {
			String host = hostField.getText().trim();
			boolean defaultPort = defaultPortBox.isSelected();
			// Stays 0 when the default port is used; connect then gets true together with 0.
			int port = 0;

			// The host was trimmed, so a host of only spaces is refused here too.
			if (host.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Please enter a host", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (!defaultPort) {
				try {
					// For example "13x" fails and shows the error. No range is checked, so 70000
					// passes.
					port = Integer.parseInt(portField.getText().trim());
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(this, "The port is not an integer", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// The version is set first, because connecting and everything sent afterwards read it.
			GUI.setVersion(versionBox.getSelectedIndex() == INDEX_V3 ? GUI.Version.V3 : GUI.Version.V4);
			connectionHandler.setConnectionType(Connection.ConnectionType.values()[connectionBox.getSelectedIndex()]);
			// The auto-reconnect choice is passed straight to connect and is not kept anywhere in
			// this dialog.
			connectionHandler.connect(host, defaultPort, port, autoReconnectBox.isSelected());

			// Nothing is stored until connect has been called, so refused input keeps the previous
			// values.
			GUI.prefs.put(PREFS_HOST, host);
			GUI.prefs.putInt(PREFS_VERSION_INDEX, versionBox.getSelectedIndex());
			GUI.prefs.putInt(PREFS_CONNECTION_INDEX, connectionBox.getSelectedIndex());
			GUI.prefs.putBoolean(PREFS_DEFAULT_PORT, defaultPort);
			// The custom port is stored only when it was used, so a stored one survives a connect
			// on the default port.
			if (!defaultPort)
				GUI.prefs.putInt(PREFS_PORT, port);
			GUI.prefs.putBoolean(PREFS_AUTO_RECONNECT, autoReconnectBox.isSelected());
			dispose();
		}
	}

	/**
	 * The port can be edited only while the default port is not used. The default port follows
	 * the version.
	 */
	private void updatePortField() {
		boolean defaultPort = defaultPortBox.isSelected();
		// Unticking the box leaves the last default port in the field as an editable starting
		// value; it does not bring back the stored port.
		portField.setEditable(!defaultPort);
		if (defaultPort) {
			// The default ports come from the version data classes, chosen by the same index test
			// used in actionPerformed.
			int port = versionBox.getSelectedIndex() == INDEX_V3 ? VersionDataV3.DEFAULT_PORT : VersionDataV4.DEFAULT_PORT;
			portField.setText(String.valueOf(port));
		}
	}
}
