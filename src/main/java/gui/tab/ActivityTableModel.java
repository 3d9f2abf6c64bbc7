package gui.tab;

import activity.ActivityData;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * One row per activity, in the order they were added.
 */
public class ActivityTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = {"Id", "Period (ms)", "Sent", "Required response", "Responses",
			"Errors"};
	// Indexed by the required response level minus one.
	private static final String[] RESPONSE_NAMES = {"Acceptance", "Availability", "Delivery"};

	private final ArrayList<ActivityData> data = new ArrayList<ActivityData>();

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public int getRowCount() {
		return data.size();
	}

	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	public Object getValueAt(int row, int col) {
		ActivityData activity = data.get(row);
		switch (col) {
		case 0:
			return activity.getId();
		case 1:
			return activity.getPeriod();
		case 2:
			// 0 transmissions means until stopped, so there is no total to show.
			if (activity.getTransmissions() == 0)
				return String.valueOf(activity.getSent());
			return activity.getSent() + " of " + activity.getTransmissions();
		case 3:
			return RESPONSE_NAMES[activity.getRequireResponse() - 1];
		case 4:
			return activity.getResponses();
		default:
			return activity.getErrors();
		}
	}

	public void addActivity(ActivityData activityData) {
		data.add(activityData);
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	public void removeActivity(int activityId) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getId() == activityId) {
				data.remove(i);
				fireTableRowsDeleted(i, i);
				return;
			}
		}
	}

	/**
	 * Repaints the row of this activity, if the table still has it.
	 */
	public void activityUpdated(ActivityData activityData) {
		int row = data.indexOf(activityData);
		if (row >= 0)
			fireTableRowsUpdated(row, row);
	}

	public void clear() {
		data.clear();
		fireTableDataChanged();
	}
}
