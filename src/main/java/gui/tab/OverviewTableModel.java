package gui.tab;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/**
 * Holds requests in arrival order, plus per-direction maps from id to request so responses and
 * errors can be attached by id.
 */
public class OverviewTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	
	private final int MAX_ROWS = 1000;
	private static final int CLEAN_UP_ROWS = 50;
	
	private String[] columnNames;
	private ArrayList<Request> data;
	private HashMap<String, Request> dataMapOut;
	private HashMap<String, Request> dataMapIn;
	
	private OverviewTable table;
	
	public OverviewTableModel(OverviewTable table) {
		this.table = table;
		columnNames = new String[] {"Time", "Direction", "Activity id", "Service", "Id"};
		data = new ArrayList<Request>();
		dataMapOut = new HashMap<String, Request>();
		dataMapIn = new HashMap<String, Request>();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return data.size();
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Object getValueAt(int row, int col) {
		return data.get(row).getData(col);
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
        return false;
    }
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		data.get(row).setData(col, value);
		fireTableCellUpdated(row, col);
	}

	public void addRequest(Request request) {
		// When the list reaches 1050 rows, the oldest 50 are dropped, so a full table holds
		// between 1000 and 1050 rows.
		if (data.size() >= (MAX_ROWS + CLEAN_UP_ROWS)) {
			removeOldRows(CLEAN_UP_ROWS);
		}

		// Requests with the id "<Unknown>" are never put in the maps, so responses and errors
		// cannot reach them. A later request with the same id replaces the earlier one in its map.
		if (!request.getId().equals("<Unknown>")) {
			getDataTable(request.getDirection()).put(request.getId(), request);
		}
		
		data.add(request);
		int rowIndex = data.size() - 1;
		fireTableRowsInserted(rowIndex, rowIndex);
	}

	public void addResponse(Request.Direction direction, String id, Response resp) {
		Request request = getDataTable(direction).get(id);
		if (request != null) {
			request.addResponse(resp);
			resp.setRequest(request);
			if (resp.hasError()) {
				request.setHasError(true);
				// The table is repainted only on error, so the row turns red. The search goes from
				// newest to oldest and stops at the row of that request.
				for (int i = data.size() - 1; i >= 0; i--) {
					if (data.get(i) == request) {
						fireTableRowsUpdated(i, i);
						return;
					}
				}
			}
		}
	}

	public Request getRequest(int row) {
		return data.get(row);
	}

	public void clear() {
		data = new ArrayList<Request>();
		dataMapOut = new HashMap<String, Request>();
		dataMapIn = new HashMap<String, Request>();
		fireTableDataChanged();
	}

	// This method is called internally
	private void removeOldRows(int quantity) {
		int rowsOut = 0;
		int rowsIn = 0;

		for (int i = 0; i < quantity; i++) {
			// Rows are always taken from the front, so the oldest go first. The counts by
			// direction let the view adjust its selection and scrolling. A newer request that
			// took over the id keeps its map entry.
			Request request = data.remove(0);
			getDataTable(request.getDirection()).remove(request.getId(), request);

			if (request.getDirection() == Request.Direction.OUT) {
				rowsOut++;
			} else {
				rowsIn++;
			}
		}

		table.rowsRemovedFromView(rowsOut, rowsIn);
	}

	private HashMap<String, Request> getDataTable(Request.Direction direction) {
		return direction == Request.Direction.OUT ? dataMapOut : dataMapIn;
	}

	public void setError(Request.Direction direction, String id) {
		Request request = getDataTable(direction).get(id);
		if (request != null) {
			request.setHasError(true);
			for (int i = data.size() - 1; i >= 0; i--) {
				if (data.get(i) == request) {
					fireTableRowsUpdated(i, i);
					return;
				}
			}
		}
	}
}
