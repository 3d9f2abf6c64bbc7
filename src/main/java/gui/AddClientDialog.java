/*
 * Builds the add-client dialog from the values stored in GUI.prefs and shows it modally, so the
 * constructor returns only after the dialog is disposed. actionPerformed handles three cases: the
 * check box only toggles whether the update time field is editable; Cancel and Escape close the
 * dialog; Ok parses both fields, sends the request, starts supervision, stores the values and
 * closes. If a field does not parse, nothing is sent or stored, and the dialog stays open for
 * correction.
 */
package gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import network.PacketHandler;
import network.SupervisionHandler;

/**
 * Modal dialog which sends an addClient request, optionally with an update time, and starts the
 * supervision of the client. The last values are remembered.
 */
public class AddClientDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * The keys under which the last accepted values are kept in GUI.prefs; on first use the
	 * defaults are unticked, 60 and 60.
	 */
	private static final String PREFS_ALLOW_UPDATE_TIME = "add_client.allow_update_time";
	private static final String PREFS_UPDATE_TIME = "add_client.update_time";
	private static final String PREFS_SUPERVISION_INTERVAL = "add_client.supervision_interval";

	private final PacketHandler packetHandler;
	private final SupervisionHandler supervisionHandler;

	// Components
	private JCheckBox updateTimeBox;
	private JTextField updateTimeField;
	private JTextField intervalField;
	private JButton okButton;
	private JButton cancelButton;

	public AddClientDialog(JFrame owner, PacketHandler packetHandler, SupervisionHandler supervisionHandler) {
		super(owner);
		this.packetHandler = packetHandler;
		this.supervisionHandler = supervisionHandler;

		setLayout(new GridBagLayout());

		updateTimeBox = new JCheckBox("Update time");
		updateTimeBox.setSelected(GUI.prefs.getBoolean(PREFS_ALLOW_UPDATE_TIME, false));
		// A click on the box reaches the first branch of actionPerformed, which keeps the field's
		// editability in step with the box.
		updateTimeBox.addActionListener(this);
		updateTimeField = new JTextField(String.valueOf(GUI.prefs.getInt(PREFS_UPDATE_TIME, 60)));
		updateTimeField.setPreferredSize(new Dimension(80, 20));
		// Set once here as well, because the listener fires only on later clicks.
		updateTimeField.setEditable(updateTimeBox.isSelected());

		// 0 means no supervision.
		JLabel intervalLabel = new JLabel("Supervision interval (s): ", SwingConstants.RIGHT);
		// Any text is accepted here; it is checked only when Ok is pressed.
		intervalField = new JTextField(String.valueOf(GUI.prefs.getInt(PREFS_SUPERVISION_INTERVAL, 60)));
		intervalField.setPreferredSize(new Dimension(80, 20));

		okButton = new JButton("Ok");
		okButton.addActionListener(this);
		okButton.setPreferredSize(new Dimension(67, 23));
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		// Cancel and Escape share the "close" command, so both dispose without sending.
		cancelButton.setActionCommand("close");

		add(updateTimeBox, new MyGridBagConstraints(0, 0));
		add(updateTimeField, new MyGridBagConstraints(0, 1));
		add(intervalLabel, new MyGridBagConstraints(1, 0));
		add(intervalField, new MyGridBagConstraints(1, 1));
		add(okButton, new MyGridBagConstraints(2, 0));
		add(cancelButton, new MyGridBagConstraints(2, 1));

		// Enter anywhere in the dialog presses Ok.
		getRootPane().setDefaultButton(okButton);
		// Escape fires actionPerformed with the command "close", the same path as the Cancel
		// button.
		getRootPane().registerKeyboardAction(this, "close",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();

		setLocationRelativeTo(owner);
		setTitle("Add client");
		setResizable(false);
		// Modality is set before setVisible, so setVisible blocks this constructor until dispose
		// is called.
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The source checks come before the command check. The check box's own command is its
		// label, so it would never match "close" anyway.
		if (e.getSource() == updateTimeBox) {
			updateTimeField.setEditable(updateTimeBox.isSelected());
		} else if (e.getActionCommand().equals("close")) {
			dispose();
		} else if (e.getSource() == okButton) {
			boolean allowUpdateTime = updateTimeBox.isSelected();
			// Stays 0 when the box is unticked, so unparseable text in the update time field is
			// then ignored.
			int updateTime = 0;
			int interval;
			try {
				// The update time is read only when it is sent.
				if (allowUpdateTime)
					updateTime = Integer.parseInt(updateTimeField.getText().trim());
				// The interval is always parsed; trim lets " 30 " become 30. It is not range
				// checked, so a negative number passes.
				interval = Integer.parseInt(intervalField.getText().trim());
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, "Update time or supervision interval is not an integer",
						"Error", JOptionPane.ERROR_MESSAGE);
				// Returning without dispose leaves the typed values in place.
				return;
			}

			packetHandler.sendAddClient(updateTime, allowUpdateTime);
			supervisionHandler.start(interval);

			// The values are stored only after both calls, so a refused input never overwrites the
			// stored ones.
			GUI.prefs.putBoolean(PREFS_ALLOW_UPDATE_TIME, allowUpdateTime);
			// When the box is unticked, the old stored update time is kept and shows again next
			// time.
			if (allowUpdateTime)
				GUI.prefs.putInt(PREFS_UPDATE_TIME, updateTime);
			GUI.prefs.putInt(PREFS_SUPERVISION_INTERVAL, interval);
			dispose();
		}
	}
}
