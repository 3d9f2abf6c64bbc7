package gui;

import gui.tab.Log;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Small modal dialog which lets the user set the filename used for logging output
 * from the log. The user can also enable and disable the logging to file.
 */
public class LogToFileDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static final String PREFS_CURRENT_DIRECTORY = "log_to_file.current_directory";
	private static final String PREFS_CURRENT_FILENAME = "log_to_file.current_filename";

	private final Log log;
	private JFileChooser chooser;

	// Components
	private JCheckBox enabledCheckBox;
	private JTextField fileField;
	private JButton fileBrowse;
	private JButton cancelButton;
	private JButton saveButton;
	private JLabel fileLabel, enabledLabel;

	public LogToFileDialog(Log log, JFrame owner) {
		super(owner);
		this.log = log;

		setLayout(new GridBagLayout());

		// Enable check box
		enabledLabel = new JLabel("Log to file: ", SwingConstants.RIGHT);
		// The 67 px width matches the file label and the save button so the first column lines up.
		enabledLabel.setPreferredSize(new Dimension(67, 24));
		enabledCheckBox = new JCheckBox("Enabled");
		enabledCheckBox.addActionListener(this);
		enabledCheckBox.setSelected(log.getLogToFile());

		// Text field which saves the path to the selected file.
		String filename = log.getFilename();
		// The log's current filename takes precedence. Otherwise the field shows the last filename
		// chosen through Browse, or stays empty.
		if (filename == null)
			filename = GUI.prefs.get(PREFS_CURRENT_FILENAME, "");

		// Text field which contain the filename
		fileLabel = new JLabel("File: ", SwingConstants.RIGHT);
		fileLabel.setPreferredSize(new Dimension(67, 24));
		fileField = new JTextField(filename);
		fileField.setPreferredSize(new Dimension(250, 20));

		// Browse button to open a file chooser dialog
		fileBrowse = new JButton("Browse");
		fileBrowse.addActionListener(this);

		// Updates whether the text field and browse button can be used or not
		updateFieldsVisibility();

		// Make the save button go to 67px default value
		saveButton = new JButton("Save");
		saveButton.addActionListener(this);
		saveButton.setPreferredSize(new Dimension(67, 23));

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		// Cancel and Escape share the "close" command, so both dispose without saving.
		cancelButton.setActionCommand("close");

		add(enabledLabel, new MyGridBagConstraints(0, 0));
		add(enabledCheckBox, new MyGridBagConstraints(0, 1));

		add(fileLabel, new MyGridBagConstraints(1, 0));
		add(fileField, new MyGridBagConstraints(1, 1, 1, 3));
		add(fileBrowse, new MyGridBagConstraints(1, 5));

		add(saveButton, new MyGridBagConstraints(2, 0));
		add(cancelButton, new MyGridBagConstraints(2, 1));

		getRootPane().setDefaultButton(saveButton);
		getRootPane().registerKeyboardAction(this, "close",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();

		setLocationRelativeTo(owner);
		setTitle("Log to file");
		setResizable(false);
		// Because the dialog is modal, setVisible blocks the constructor until the dialog is
		// disposed.
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Depending on which button was pushed an action will be made:
	 * - Open a file chooser dialog which will collect the path to file for
	 *   logging and save this path in the text field of this dialog.
	 * - A full close action will be done and the dialog will be disposed.
	 * - Saves the filename to the log component.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Buttons without an explicit command use their label as the action command, so no label
		// may be "close".
		if (e.getSource() == fileBrowse) {
			if (chooser == null)
				chooser = new JFileChooser();

			String dir = GUI.prefs.get(PREFS_CURRENT_DIRECTORY, "");

			// With no stored directory, the chooser keeps its default start directory.
			if (!dir.isEmpty())
				chooser.setCurrentDirectory(new File(dir));

			int rVal = chooser.showSaveDialog(this);

			if (rVal == JFileChooser.APPROVE_OPTION) {
				String filename = chooser.getSelectedFile().getAbsolutePath();
				String currentDir = chooser.getCurrentDirectory().getAbsolutePath();

				fileField.setText(filename);

				// Save the path in the preferences
				GUI.prefs.put(PREFS_CURRENT_FILENAME, filename);
				GUI.prefs.put(PREFS_CURRENT_DIRECTORY, currentDir);
			}
		} else if (e.getActionCommand().equals("close")) {
			dispose();
		} else if (e.getSource() == enabledCheckBox) {
			updateFieldsVisibility();
		} else if (e.getSource() == saveButton) {
			// Update the file used by the log
			log.setFilename(fileField.getText().trim());

			// Update enable/disable
			if (enabledCheckBox.isSelected())
				log.logToFile(true);
			else
				log.logToFile(false);

			// By here the trimmed filename has been stored on the log, even when logging is
			// disabled.
			dispose();
		}
	}

	/**
	 * Updates the file field and browse button depending of if the
	 * enable checkbox is selected or not.
	 */
	private void updateFieldsVisibility() {
		// Called from the constructor, so fileField and fileBrowse must exist before it runs.
		if (enabledCheckBox.isSelected()) {
			fileField.setEditable(true);
			fileBrowse.setEnabled(true);
		} else {
			fileField.setEditable(false);
			fileBrowse.setEnabled(false);
		}
	}
}
