package gui.tab;

import activity.ActivityManager;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * Activities tab: a table of the activities with their counters. The tab title shows how many
 * activities the ActivityManager holds.
 */
public class ActivityTab extends JPanel {
	private static final long serialVersionUID = 1L;

	public ActivityTableModel activityTableModel;

	private ActivityManager activityManager;
	private JTabbedPane tabbedPane;

	public ActivityTab(ActivityManager activityManager, JTabbedPane tabbedPane) {
		super(new BorderLayout());
		this.activityManager = activityManager;
		this.tabbedPane = tabbedPane;

		activityTableModel = new ActivityTableModel();
		JTable table = new JTable(activityTableModel);
		table.setFillsViewportHeight(true);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Sets the tab title to "Activities (N)", with N from the ActivityManager.
	 */
	public void updateNumberActivities() {
		tabbedPane.setTitleAt(tabbedPane.indexOfComponent(this),
				"Activities (" + activityManager.getNumberActivities() + ")");
	}

	public void clearAll() {
		activityTableModel.clear();
		updateNumberActivities();
	}
}
