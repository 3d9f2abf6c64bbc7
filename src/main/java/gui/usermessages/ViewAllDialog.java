/*
 * Shows a modal dialog listing the stored user messages in a JList that uses a MessageList
 * directly as its model, so additions, removals and view changes on the MessageList appear in the
 * list. A version combo box switches the MessageList between its V3 and V4 views, and Add creates
 * an empty message for the version selected there. Changes live only in the MessageList until Save
 * writes it to file; Cancel, Escape or closing the window dispose the dialog without saving.
 */
package gui.usermessages;

import gui.GUI;
import gui.GUI.Version;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

public class ViewAllDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Positions in the version combo box, used both to set the initial view and to map the
	 * selection to a Version.
	 */
	private static final int INDEX_VIEW_V3 = 0;
	private static final int INDEX_VIEW_V4 = 1;

	private JList list;
	private MessageList messageList;
	/**
	 * Counter for the default names of new messages; it starts at 1 for each dialog and is not
	 * derived from existing messages.
	 */
	private int nextMessageId = 1;
	private JComboBox versionBox;
	private JButton addButton;
	private JButton editButton;
	private JButton removeButton;
	private JButton saveButton;
	private JButton cancelButton;

	public ViewAllDialog(JFrame parent) {
		super(parent);
		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		// If reading fails, the constructor returns before building any control, and the dialog is
		// never shown.
		messageList = new MessageList();
		// Check for errors while reading the messages
		if (messageList.hasError())
			return;

		list = new JList(messageList);
		if (messageList.getSize() > 0)
			list.setSelectedIndex(0);
		JScrollPane scrollPane = new JScrollPane(list,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		list.setVisibleRowCount(20);
		scrollPane.setPreferredSize(new Dimension(200, 324));
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		// A gridheight of 0 is GridBagConstraints.REMAINDER, so the scroll pane spans every row
		// used by the controls on its right.
		constraints.gridheight = 0;
		this.add(scrollPane, constraints);

		String[] versions = { "Version 3", "Version 4" };
		this.versionBox = new JComboBox(versions);
		// The listener is registered before the index is set, and setSelectedIndex fires an action
		// event. So changeView runs right away, and the list starts filtered to the GUI's version.
		this.versionBox.addActionListener(this);
		if (GUI.getVersion() == Version.V3)
			this.versionBox.setSelectedIndex(INDEX_VIEW_V3);
		else
			this.versionBox.setSelectedIndex(INDEX_VIEW_V4);

		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		// This large bottom inset and the 140-pixel top inset on Save separate the version
		// selector, the edit buttons and the Save/Cancel pair vertically.
		constraints.insets = new Insets(5, 5, 30, 5);
		this.add(this.versionBox, constraints);

		addButton = new JButton("Add");
		editButton = new JButton("Edit");
		removeButton = new JButton("Remove");
		addButton.addActionListener(this);
		editButton.addActionListener(this);
		removeButton.addActionListener(this);
		addButton.setPreferredSize(new Dimension(73, 23));
		editButton.setPreferredSize(new Dimension(73, 23));
		removeButton.setPreferredSize(new Dimension(73, 23));
		constraints.insets = new Insets(0, 5, 3, 5);
		constraints.gridy = 1;
		this.add(addButton, constraints);
		constraints.gridy = 2;
		this.add(editButton, constraints);
		constraints.gridy = 3;
		this.add(removeButton, constraints);

		saveButton = new JButton("Save");
		cancelButton = new JButton("Cancel");
		saveButton.addActionListener(this);
		cancelButton.addActionListener(this);
		saveButton.setPreferredSize(new Dimension(73, 23));
		cancelButton.setPreferredSize(new Dimension(73, 23));
		cancelButton.setActionCommand("close");
		constraints.insets = new Insets(140, 5, 3, 5);
		constraints.gridy = 4;
		this.add(saveButton, constraints);
		constraints.insets = new Insets(0, 5, 3, 5);
		constraints.gridy = 5;
		this.add(cancelButton, constraints);

		getRootPane().setDefaultButton(saveButton);
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(this, "close", stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setLocationRelativeTo(parent);
		setModal(true);
		setResizable(false);
		setTitle("User messages");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("close")) {
			this.dispose();
		} else if (event.getSource() == addButton) {
			newMessage();
		} else if (event.getSource() == removeButton) {
			removeSelected();
		} else if (event.getSource() == editButton) {
			editSelected();
		} else if (event.getSource() == saveButton) {
			// Only this branch writes the list to file; every other way out disposes without
			// saving.
			messageList.saveToFile();
			this.dispose();
		} else if (event.getSource() == versionBox) {
			changeView();
		}
	}

	private void newMessage() {
		Version version = GUI.getVersion();
		// If the combo box has no selection, no case matches and the GUI version is kept.
		switch (this.versionBox.getSelectedIndex()) {
		case INDEX_VIEW_V3:
			version = Version.V3;
			break;
		case INDEX_VIEW_V4:
			version = Version.V4;
			break;
		}
		// For example, the third Add in one dialog creates "Message 3".
		Message msg = new Message("Message " + this.nextMessageId, version, true, "");
		messageList.add(msg);
		this.nextMessageId++;
	}

	private void changeView() {
		switch (this.versionBox.getSelectedIndex()) {
		case INDEX_VIEW_V3:
			messageList.viewV3Only();
			break;
		case INDEX_VIEW_V4:
			messageList.viewV4Only();
			break;
		}
	}

	private void editSelected() {
		// With no row selected the index is -1, and nothing is opened.
		int index = this.list.getSelectedIndex();
		if (index >= 0)
			new EditDialog(messageList, messageList.getElementAt(index), this);
	}
	
	private void removeSelected() {
		int index = this.list.getSelectedIndex();
		if (index >= 0) {
			messageList.remove(index);
			int newIndex = index;
			// Keeps the selection at the same position, or on the last row if the removed row was
			// last. Removing index 2 of 3 rows leaves 2 rows and selects index 1; removing the
			// only row gives -1, so nothing is selected.
			if (messageList.getSize() - 1 < newIndex)
				newIndex = messageList.getSize() - 1;
			if (newIndex >= 0)
				list.setSelectedIndex(newIndex);
		}
	}
}
