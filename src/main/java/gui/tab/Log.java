package gui.tab;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.DateUtils;

/**
 * The log pane: one line per message, with its time, coloured by kind. While logging to a file is
 * on, every line is also appended to that file. Called on the event dispatch thread only.
 */
public class Log {

	private final JTextPane textPane;
	private final StyledDocument document;
	private final SimpleAttributeSet messageStyle = new SimpleAttributeSet();
	private final SimpleAttributeSet systemStyle = new SimpleAttributeSet();
	private final SimpleAttributeSet errorStyle = new SimpleAttributeSet();

	private String filename;
	// Not null exactly while logging to the file is on.
	private Writer fileWriter;

	public Log(JTextPane textPane, StyledDocument document) {
		this.textPane = textPane;
		this.document = document;
		StyleConstants.setForeground(systemStyle, Color.blue);
		StyleConstants.setForeground(errorStyle, Color.red);
	}

	public void appendMessage(String text) {
		append(text, messageStyle);
	}

	public void appendSystemMessage(String text) {
		append(text, systemStyle);
	}

	public void appendErrorMessage(String text) {
		append(text, errorStyle);
	}

	private void append(String text, SimpleAttributeSet style) {
		String line = DateUtils.getDateAndTime() + "  " + text;
		try {
			document.insertString(document.getLength(), line + "\n", style);
		} catch (BadLocationException e) {
		}
		textPane.setCaretPosition(document.getLength());

		if (fileWriter != null) {
			try {
				fileWriter.write(line + System.lineSeparator());
				fileWriter.flush();
			} catch (IOException e) {
				fileFailed(e);
			}
		}
	}

	public boolean getLogToFile() {
		return fileWriter != null;
	}

	/**
	 * Null while no filename was ever set.
	 */
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Turning it on (re)opens the current filename for appending; a file that cannot be opened
	 * gives an error line and leaves it off.
	 */
	public void logToFile(boolean enabled) {
		closeFile();
		if (enabled) {
			try {
				fileWriter = new FileWriter(filename, StandardCharsets.UTF_8, true);
			} catch (IOException e) {
				fileFailed(e);
			}
		}
	}

	private void fileFailed(IOException e) {
		closeFile();
		appendErrorMessage("Logging to file '" + filename + "' stopped: " + e.getMessage());
	}

	private void closeFile() {
		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (IOException e) {
			}
			fileWriter = null;
		}
	}
}
