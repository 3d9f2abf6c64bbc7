/*
 * Builds a modal dialog for picking a stored user message and sending it. The chosen message, the
 * entered period and transmission count, and the response options become a
 * PacketHandler.PacketInfo, which is handed to the ActivityManager as a new activity. The
 * constructor reads a MessageList, fills the fields from GUI.prefs and shows the dialog; because
 * the dialog is modal, the constructor returns only after the dialog closes. The controls depend
 * on GUI.getVersion(): V3 gets a response combo box, and any other version gets a To field and two
 * checkboxes. Every getter and saveSettings branches the same way, so each touches only the
 * controls that were created. After a send, the normalized values are written back to the
 * preferences so the next dialog starts with them.
 */
package gui.usermessages;

import activity.ActivityManager;

import gui.GUI;
import gui.GUI.Version;
import gui.tab.Response;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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

import network.PacketHandler;

public class SendDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Preference keys. The message index and the response settings are kept separately for V3 and
	 * for other versions, while period and transmissions are shared by both.
	 */
	private static final String PREFS_PERIOD 				= "send_message.period";
	private static final String PREFS_TRANSMISSIONS 		= "send_message.transmissions";
	private static final String PREFS_V3_MESSAGE_INDEX 		= "send_message.v3_message_index";
	private static final String PREFS_V4_MESSAGE_INDEX 		= "send_message.v4_message_index";
	private static final String PREFS_V3_REQUIRE_RESPONSE 	= "send_message.v3_require_response";
	private static final String PREFS_V4_TO 				= "send_message.v4_to";
	private static final String PREFS_V4_AVAILABILITY 		= "send_message.v4_availability";
	private static final String PREFS_V4_DELIVERY 			= "send_message.v4_delivery";

	private ActivityManager activityManager;
	private MessageList messageList;
	private JComboBox messageNameComboBox;
	private JLabel periodLabel;
	private JTextField periodTextField;
	private JTextField transmissionsTextField;
	private JLabel transmissionsLabel;
	private JLabel requireResponseLabel;
	/**
	 * Created only when the GUI version is V3; the V4 label, field and checkboxes below are
	 * created only otherwise, so any access must check the version first.
	 */
	private JComboBox requireResponseV3ComboBox;
	private JCheckBox requireResponseV4Availability;
	private JCheckBox requireResponseV4Delivery;
	private JLabel toLabelV4;
	private JTextField toFieldV4;
	private JButton send;
	private JButton sendAsV2;
	private JButton sendAsV3;
	private JButton cancel;

	public SendDialog(ActivityManager activityManager, final JFrame parent) {
		super(parent);

		this.activityManager = activityManager;
		this.setLayout(new GridBagLayout());
		// The list is read here; if reading failed, the constructor stops before building any
		// control, and the dialog is never made visible.
		messageList = new MessageList();
		// Check for errors while reading the messages
		if (messageList.hasError())
			return;
		// If there are no messages, add one first
		if (messageList.getSize() == 0) {
			// The error is shown over the parent, and the dialog is disposed without ever being
			// made visible.
			JOptionPane.showMessageDialog(parent,
					"No messages found! Please add one.",
					"Error", JOptionPane.ERROR_MESSAGE);
			this.dispose();
			return;
		}
		JLabel messageNameLabel = new JLabel("Message name: ", SwingConstants.RIGHT);
		// The combo box holds the toString text of each message at the same index as in
		// messageList, which lets actionPerformed map the selected index straight back to a
		// Message.
		String[] messageNames = new String[messageList.getSize()];
		for (int i=0; i<messageNames.length; i++)
			messageNames[i] = messageList.getElementAt(i).toString();
		messageNameComboBox = new JComboBox(messageNames);
		int msgIndex;

		// The last selected message is remembered separately for V3 and for other versions.
		if (GUI.getVersion() == Version.V3) {
			msgIndex = GUI.prefs.getInt(PREFS_V3_MESSAGE_INDEX, 0);
		} else {
			msgIndex = GUI.prefs.getInt(PREFS_V4_MESSAGE_INDEX, 0);
		}
		// If the stored index is out of range, the first message stays selected
		if (messageNames.length > msgIndex)
			messageNameComboBox.setSelectedIndex(msgIndex);

		// Defaults when nothing is stored: a 1000 ms period and a single transmission.
		int period 			= GUI.prefs.getInt(PREFS_PERIOD, 1000);
		int transmissions 	= GUI.prefs.getInt(PREFS_TRANSMISSIONS, 1);

		periodLabel = new JLabel("Period (ms): ", SwingConstants.RIGHT);
		periodTextField = new JTextField(String.valueOf(period));

		transmissionsLabel = new JLabel("Transmissions: ", SwingConstants.RIGHT);
		transmissionsTextField = new JTextField(String.valueOf(transmissions));

		requireResponseLabel = new JLabel("Require response: ", SwingConstants.RIGHT);
		if (GUI.getVersion() == Version.V3) {
			// The stored value is the 0-based combo index (default 2, Delivery), not the response
			// level that getRequireResponse returns.
			int requireResponse = GUI.prefs.getInt(PREFS_V3_REQUIRE_RESPONSE, 2);
			requireResponseV3ComboBox = new JComboBox(new String[] {"Acceptance", "Availability", "Delivery"});
			requireResponseV3ComboBox.setSelectedIndex(requireResponse);
		} else {
			String to = GUI.prefs.get(PREFS_V4_TO, "");
			// Defaults for other versions: no To address, availability unchecked and delivery
			// checked.
			boolean availability = GUI.prefs.getBoolean(PREFS_V4_AVAILABILITY, false);
			boolean delivery = GUI.prefs.getBoolean(PREFS_V4_DELIVERY, true);
			toLabelV4 = new JLabel("To: ", SwingConstants.RIGHT);
			toFieldV4 = new JTextField(to);
			requireResponseV4Availability = new JCheckBox("Availability");
			requireResponseV4Availability.setSelected(availability);
			requireResponseV4Delivery = new JCheckBox("Delivery");
			requireResponseV4Delivery.setSelected(delivery);
		}

		send = new JButton("Send");
		sendAsV2 = new JButton("Send as OAPV2");
		sendAsV3 = new JButton("Send as OAPV3");
		cancel = new JButton("Cancel");

		// The three send buttons share this listener, and actionPerformed tells them apart by
		// event source.
		send.addActionListener(this);
		sendAsV2.addActionListener(this);
		sendAsV3.addActionListener(this);
		send.setFocusable(true);

		cancel.addActionListener(this);
		// Cancel and the Escape key both use the "close" command, which actionPerformed treats as
		// dismissal.
		cancel.setActionCommand("close");

		// Arguments are row, then column. Row 3 holds the To field only for non-V3 versions, so
		// under V3 that row stays empty; all buttons sit on row 6 in columns 0 to 3.
		add(messageNameLabel, 0, 0);
		add(messageNameComboBox, 0, 1);
		add(periodLabel, 1, 0);
		add(periodTextField, 1, 1);
		add(transmissionsLabel, 2, 0);
		add(transmissionsTextField, 2, 1);
		add(requireResponseLabel, 4, 0);
		if (GUI.getVersion() == Version.V3) {
			add(requireResponseV3ComboBox, 4, 1);
		} else {
			add(toLabelV4, 3, 0);
			add(toFieldV4, 3, 1);
			add(requireResponseV4Availability, 4, 1);
			add(requireResponseV4Delivery, 5, 1);
		}
		add(this.send, 6, 0);
		add(this.sendAsV2, 6, 1);
		add(this.sendAsV3, 6, 2);
		add(this.cancel, 6, 3);

		// Enter triggers Send through the default button. Escape is bound for the whole focused
		// window and arrives with the root pane as source, so it falls to the "close" branch.
		getRootPane().setDefaultButton(this.send);
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(this, "close", stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
		setLocationRelativeTo(parent);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Because the dialog is modal, the setVisible call below blocks until dispose, so all
		// sending happens in actionPerformed while the constructor waits.
		setModal(true);
		setTitle("Send user message");
		setResizable(false);
		setVisible(true);
	}

	private void add(JComponent component, int y, int x) {
		add(component, y, x, 1, 1);
	}

	/**
	 * Places a component at row y, column x with a 2-pixel gap and horizontal fill. It forces the
	 * preferred width to 150 pixels and keeps the component's own preferred height, so every cell
	 * is equally wide.
	 */
	private void add(JComponent component, int y, int x, int height, int width) {
		GridBagConstraints constraints = new GridBagConstraints();
		int prefHeight = component.getPreferredSize().height;
		component.setPreferredSize(new Dimension(150, prefHeight));
		constraints.insets = new Insets(2,2,2,2);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridy = y;
		constraints.gridx = x;
		constraints.gridheight = height;
		constraints.gridwidth = width;
		this.add(component, constraints);
	}

	/**
	 * Send buttons are matched by source before the action command is checked, so their text
	 * commands never reach the close branch.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == send || event.getSource() == sendAsV2|| event.getSource() == sendAsV3) {
			int period = 0;
			int transmissions = 0;
			try {
				// Both fields are parsed as plain ints. A non-numeric or empty entry shows an
				// error and returns, leaving the dialog open; negative numbers parse and are
				// handled below.
				period = Integer.parseInt(this.periodTextField.getText());
				transmissions = Integer.parseInt(this.transmissionsTextField.getText());
			} catch (NumberFormatException e1) {
				JOptionPane.showMessageDialog(this, "Period or Transmissions is not a positive integer!",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Any invalid combination falls back to one immediate transmission. For example,
			// period 0 with 5 transmissions, period -3 with 2, or period 500 with 0 all become
			// period 0 with 1 transmission, while period 500 with 3 stays as entered.
			if (period < 0 || transmissions < 1 || (period == 0 && transmissions > 1)) {
				period = 0;
				transmissions = 1;
			}

			// These four values follow GUI.getVersion(), not the version chosen by the pressed
			// button. So sending as OAPV3 from a non-V3 GUI still carries the To address and
			// checkbox states.
			String to = getTo();
			int requireResponse = getRequireResponse();
			boolean availability = getAvailabilityStatus();
			boolean delivery = getDeliveryStatus();

			// The combo index matches messageList order because the constructor copied the names
			// in that order.
			int index = this.messageNameComboBox.getSelectedIndex();
			Message message = messageList.getElementAt(index);
			Version version = GUI.getVersion();
			// Send as V2?
			if (event.getSource() == sendAsV2) {
				// Send as OAPV2 is passed as Version.VBAD; plain Send keeps the GUI version.
				version = Version.VBAD;
			} else
			// Send as V3?
			if (event.getSource() == sendAsV3) {
				version = Version.V3;
			}

			PacketHandler.PacketInfo packetInfo = new PacketHandler.PacketInfo(
					message.isAppendHeader(), message.getXmlData(), to, availability, delivery, version);
			// The activity is queued before the settings are saved, and saveSettings stores the
			// normalized period and transmissions rather than the typed text.
			activityManager.addActivity(period, transmissions, requireResponse, packetInfo);
			saveSettings(period, transmissions);
			this.dispose();

		} else if (event.getActionCommand().equals("close")) {
			this.dispose();
		}
	}

	/**
	 * Returns the desired required response level.
	 */
	private int getRequireResponse() {
		int requireResponse;
		if (GUI.getVersion() == Version.V3) {
			// Maps the combo index to a 1-based level: Acceptance 0 gives 1, Availability 1 gives
			// 2 and Delivery 2 gives 3. With no selection, the index -1 gives 0, which is raised
			// to 1.
			requireResponse = this.requireResponseV3ComboBox.getSelectedIndex() + 1;
			if (requireResponse < 1)
				requireResponse = 1;
		} else {
			// Delivery takes precedence: with both boxes checked the Delivery level is returned,
			// and with neither checked Acceptance is used.
			if (requireResponseV4Delivery.isSelected())
				requireResponse = Response.TYPE_DELIVERY;
			else if (requireResponseV4Availability.isSelected())
				requireResponse = Response.TYPE_AVAILABILITY;
			else
				requireResponse = Response.TYPE_ACCEPTANCE;
		}
		return requireResponse;
	}

	/**
	 * Returns the desired to address, or null for default.
	 */
	private String getTo() {

		// no to address for V3
		if (GUI.getVersion() == Version.V3)
			return null;

		// Surrounding whitespace is dropped, so a field of only spaces counts as empty and yields
		// null.
		String to = this.toFieldV4.getText().trim();
		if (to.isEmpty())
			return null;

		return to;
	}

	/**
	 * Returns if availability is required.
	 */
	private boolean getAvailabilityStatus() {
		// Under V3 the checkboxes do not exist, so both status getters return false instead of
		// reading them.
		if (GUI.getVersion() == Version.V3)
			return false;

		return requireResponseV4Availability.isSelected();
	}

	/**
	 * Returns if delivery is required.
	 */
	private boolean getDeliveryStatus() {
		if (GUI.getVersion() == Version.V3)
			return false;

		return requireResponseV4Delivery.isSelected();
	}

	/**
	 * Save given parameters
	 */
	private void saveSettings(int period, int transmissions) {
		// Keys match those read in the constructor, so the next dialog reopens with these values.
		// Under V3 the response combo's 0-based index is stored, and otherwise the To text is
		// saved trimmed.
		GUI.prefs.putInt(PREFS_PERIOD, period);
		GUI.prefs.putInt(PREFS_TRANSMISSIONS, transmissions);
		if (GUI.getVersion() == Version.V3) {
			GUI.prefs.putInt(PREFS_V3_MESSAGE_INDEX, this.messageNameComboBox.getSelectedIndex());
			GUI.prefs.putInt(PREFS_V3_REQUIRE_RESPONSE, this.requireResponseV3ComboBox.getSelectedIndex());
		} else {
			GUI.prefs.putInt(PREFS_V4_MESSAGE_INDEX, this.messageNameComboBox.getSelectedIndex());
			GUI.prefs.putBoolean(PREFS_V4_AVAILABILITY, requireResponseV4Availability.isSelected());
			GUI.prefs.putBoolean(PREFS_V4_DELIVERY, requireResponseV4Delivery.isSelected());
			GUI.prefs.put(PREFS_V4_TO, toFieldV4.getText().trim());
		}
	}
}
