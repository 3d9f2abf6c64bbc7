/*
 * Shows a modal dialog that edits a user Message in place: the constructor fills the fields from
 * the message and blocks in setVisible until the dialog closes. On Ok, actionPerformed checks the
 * name and the XML, writes every field back to the message, and calls MessageList.messageUpdated
 * so the filtered list refreshes. Cancel and Escape both send the "close" command and close
 * without saving.
 */
package gui.usermessages;

import gui.GUI;
import gui.MyGridBagConstraints;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Dialog which is used to create new user messages or edit an existing user
 * message.
 */
public class EditDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private MessageList messageList;
	private Message message;

	private JTextField nameField;
	private JComboBox versionComboBox;
	private JTextArea xmlArea;
	private JCheckBox appendHeaderBox;
	private JButton okButton, cancelButton;

	/**
	 * The message is changed directly rather than copied, so the caller sees the edits once this
	 * constructor returns.
	 */
	public EditDialog(MessageList messageList, Message message,
			ViewAllDialog parent) {
		super(parent);
		this.messageList = messageList;
		this.message = message;

		// Message name
		setLayout(new GridBagLayout());
		JLabel nameLabel = new JLabel("Name:");
		nameField = new JTextField(message.getName());
		nameLabel.setPreferredSize(new Dimension(94, 20));
		nameField.setPreferredSize(new Dimension(300, 20));

		// Message version
		JLabel versionLabel = new JLabel("Version:");
		// Index 0 stands for V3 and index 1 for V4; any version other than V3 starts on index 1.
		versionComboBox = new JComboBox(new String[] { "3", "4" });
		if (message.getVersion() == GUI.Version.V3)
			versionComboBox.setSelectedIndex(0);
		else
			versionComboBox.setSelectedIndex(1);
		versionLabel.setPreferredSize(new Dimension(94, 20));
		versionComboBox.setPreferredSize(new Dimension(300, 20));

		// XML data
		xmlArea = new JTextArea(message.getXmlData());
		JScrollPane xmlScroll = new JScrollPane(xmlArea,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		xmlScroll.setPreferredSize(new Dimension(400, 300));

		// Append OAP header
		appendHeaderBox = new JCheckBox("Append OAP header");
		appendHeaderBox.setPreferredSize(new Dimension(300, 20));
		appendHeaderBox.setSelected(message.isAppendHeader());

		// OK and cancel buttons
		okButton = new JButton("Ok");
		cancelButton = new JButton("Cancel");
		okButton.setPreferredSize(new Dimension(67, 23));
		cancelButton.setPreferredSize(new Dimension(67, 23));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		// Escape sends this same command below, so Cancel and Escape behave alike.
		cancelButton.setActionCommand("close");

		add(nameLabel, new MyGridBagConstraints(0, 0));
		add(nameField, new MyGridBagConstraints(0, 1));
		add(versionLabel, new MyGridBagConstraints(1, 0));
		add(versionComboBox, new MyGridBagConstraints(1, 1));
		add(appendHeaderBox, new MyGridBagConstraints(2, 1));
		add(xmlScroll, new MyGridBagConstraints(3, 0, 1, 2));
		add(okButton, new MyGridBagConstraints(0, 2));
		add(cancelButton, new MyGridBagConstraints(1, 2));
		// Enter in any field presses Ok, which runs the same checks as a click.
		getRootPane().setDefaultButton(okButton);

		getRootPane().registerKeyboardAction(this, "close",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setLocationRelativeTo(parent);
		setTitle("Edit user message");
		setModal(true); // Prevent that user interacts with ViewAllDialog
		setResizable(false);
		// Because the dialog is modal, this call returns only after dispose, so code after the
		// constructor runs once editing is done.
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The source is checked before the action command because Ok has no command of its own.
		if (e.getSource() == okButton) {
			// Name
			String name = nameField.getText().trim();
			if (name.isEmpty()) {
				JOptionPane.showMessageDialog(this,
						"Please enter name correctly", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Version
			GUI.Version version;
			// Any index other than 0 maps to V4, matching the order of the combo box items.
			if (versionComboBox.getSelectedIndex() == 0)
				version = GUI.Version.V3;
			else
				version = GUI.Version.V4;

			// XML data
			String xmlData = xmlArea.getText();
			// Message.getXml writes this text unescaped inside a CDATA section, and "]]>" would
			// end that section early and break the saved file.
			if (xmlData.indexOf("]]>") >= 0) {
				JOptionPane.showMessageDialog(this,
						"The string ]]> is not allowed in the XML data.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Nothing is written to the message until both checks pass, so a rejected Ok leaves
			// the message unchanged.
			message.setName(name);
			message.setAppendHeader(appendHeaderBox.isSelected());
			message.setVersion(version);
			message.setXmlData(xmlData);
			// The list model must be told of the change so the displayed list is rebuilt from the
			// new name and version.
			messageList.messageUpdated();
			dispose();
		} else if (e.getActionCommand().equals("close")) {
			dispose();
		}
	}
}
