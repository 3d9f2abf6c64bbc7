/*
 * Wraps a JTable over an OverviewTableModel and filters its rows by direction, shown OUT, IN or
 * all, as chosen in OverviewTab. Every cell uses one renderer, which paints rows of erroneous
 * requests red. A row selection clears the tab's detail list and calls OverviewTab.updateXmlArea.
 * The model calls rowsRemovedFromView after dropping its oldest rows, so selections and the scroll
 * position are adjusted here. Indices from the view are converted to model indices wherever a
 * request is looked up.
 */
package gui.tab;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

public class OverviewTable {
	private static final long serialVersionUID = 1L;

	private JTable table;
	private OverviewTableModel model;
	private OverviewTab overviewPane;
	private JScrollPane scrollPane;
	private TableRowSorter<OverviewTableModel> sorter;
	private RowFilter<OverviewTableModel, Integer> filterViewOutOnly;
	private RowFilter<OverviewTableModel, Integer> filterViewInOnly;
	private DefaultTableCellRenderer cellRenderer;

	public OverviewTable(OverviewTab overviewPane) {
		this.overviewPane = overviewPane;

		model = new OverviewTableModel(this);
		// The sorter is used only for row filtering. Sorting is turned off on all five columns, so
		// view order stays in arrival order, which rowsRemovedFromView relies on when it shifts
		// the selection by the number of removed rows.
		sorter = new TableRowSorter<OverviewTableModel>(model);
		sorter.setSortable(0, false);
		sorter.setSortable(1, false);
		sorter.setSortable(2, false);
		sorter.setSortable(3, false);
		sorter.setSortable(4, false);

		initCellRenderer();

		// Anonymous subclass of JTable using the same renderer for every cell
		table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			// One renderer for every cell, whatever the column's value class.
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				return cellRenderer;
			}
		};

		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSorter(sorter);
		table.setGridColor(Color.LIGHT_GRAY);

		// disable F2 for editing a cell
		KeyStroke f2 = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
		// The F2 binding lives in the parent map that the table's UI installs, so it must be
		// removed there to take effect.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.getParent().remove(f2);

		scrollPane = new JScrollPane(table,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		initSelectionListener();
		initRowFilters();
	}

	private void initSelectionListener() {
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent event) {
						// Adjusting events are skipped so that one selection change refreshes the
						// detail area once. The list is cleared first so that updateXmlArea shows
						// the newly selected request instead of the previously chosen list entry.
						if (event.getValueIsAdjusting()) {
							return;
						}

						overviewPane.dataList.clearSelection();
						overviewPane.updateXmlArea();
					}
				});
	}

	private void initCellRenderer() {
		cellRenderer = new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			private final Color blueColor = new Color(10, 36, 106);

			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				// The view row is converted because a filter makes view and model rows differ;
				// under the OUT filter, view row 0 may be model row 3.
				Request req = model.getRequest(table.convertRowIndexToModel(row));

				setValue(value);

				if (isSelected) {
					setBackground(blueColor);
				} else {
					setBackground(Color.white);
				}

				// The error colour takes priority, so a selected erroneous row keeps red text on
				// the blue background.
				if (req.hasError()) {
					setForeground(Color.red);
				} else if (isSelected) {
					setForeground(Color.white);
				} else {
					setForeground(Color.black);
				}
				return this;
			}
		};
	}

	private void initRowFilters() {
		filterViewOutOnly = new RowFilter<OverviewTableModel, Integer>() {
			@Override
			public boolean include(
					Entry<? extends OverviewTableModel, ? extends Integer> entry) {
				// The entry identifier is the model row index, so the filter looks up the request
				// directly in the model.
				return entry.getModel().getRequest(entry.getIdentifier())
						.getDirection() == Request.Direction.OUT;
			}
		};

		filterViewInOnly = new RowFilter<OverviewTableModel, Integer>() {
			@Override
			public boolean include(
					Entry<? extends OverviewTableModel, ? extends Integer> entry) {
				return entry.getModel().getRequest(entry.getIdentifier())
						.getDirection() == Request.Direction.IN;
			}
		};
	}

	protected JScrollPane getTable() {
		return scrollPane;
	}

	protected void viewOutOnly() {
		sorter.setRowFilter(filterViewOutOnly);
		table.getSelectionModel().clearSelection();
	}

	protected void viewInOnly() {
		sorter.setRowFilter(filterViewInOnly);
		table.getSelectionModel().clearSelection();
	}

	protected void viewAll() {
		sorter.setRowFilter(null);
		table.getSelectionModel().clearSelection();
	}

	protected void addRequest(Request request) {
		model.addRequest(request);

		if (overviewPane.autoScroll()) {
			// Scrolls to the last visible row after adding. If the new request is hidden by the
			// current filter, the last visible row is used instead.
			scrollToRow(table.getRowCount() - 1);
		}
	}

	protected void addResponse(Request.Direction idDirection, String id, Response resp) {
		model.addResponse(idDirection, id, resp);
		
		int viewIndex = table.getSelectedRow();
		if (viewIndex >= 0) {
			int modelindex = table.convertRowIndexToModel(viewIndex);
			Request request = model.getRequest(modelindex);

			// When the selected row's request has this id, the detail list is rebuilt so that the
			// new response appears immediately.
			if (request.getId().equals(id)) {
				overviewPane.addRequestToList(request);
			}
		}
	}

	protected Request getRequest(int viewIndex) {
		int modelIndex = table.convertRowIndexToModel(viewIndex);
		return model.getRequest(modelIndex);
	}

	protected void clearModel() {
		model.clear();
	}

	protected void scrollToRow(final int index) {
		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(index, 0, true);

		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		// Scroll the area into view
		viewport.scrollRectToVisible(rect);
	}

	/**
	 * Called after the model has dropped its oldest rows. Only the rows visible under the current
	 * filter (visibleRowsRemoved) move the selection and the scroll position. Example: 50 rows
	 * removed, 30 OUT, OUT filter: the selection moves up 30 rows and the view scrolls up 30 row
	 * heights.
	 */
	protected void rowsRemovedFromView(int rowsOut, int rowsIn) {
		int visibleRowsRemoved = 0;
		int tot = rowsOut + rowsIn;

		switch (overviewPane.getViewDirection()) {
		case OverviewTab.TABLE_VIEW_ALL:
			visibleRowsRemoved = rowsOut + rowsIn;
			break;
		case OverviewTab.TABLE_VIEW_OUT:
			visibleRowsRemoved = rowsOut;
			break;
		case OverviewTab.TABLE_VIEW_IN:
			visibleRowsRemoved = rowsIn;
			break;
		default:
			break;
		}

		int selected = table.getSelectedRow();
		int selectedList = overviewPane.dataList.getSelectedIndex();

		// The model has already removed these rows, so the selection and list index are read
		// first. This event makes the sorter rebuild its view mapping and can change the
		// selection.
		model.fireTableRowsDeleted(0, tot - 1);

		if (selected >= 0) {
			int newselect = selected - visibleRowsRemoved;
			if (newselect >= 0) {
				table.getSelectionModel().setSelectionInterval(newselect,
						newselect);
			}
		}

		// Restoring the table selection triggers the listener, which clears dataList and rebuilds
		// it, so the list index is put back afterwards.
		if (selectedList >= 0) {
			overviewPane.dataList.setSelectedIndex(selectedList);
		}

		JViewport viewport = (JViewport) table.getParent();

		Point currentViewPosition = viewport.getViewPosition();
		// With a row height of 16 and 30 visible rows removed, the view moves up 480 pixels. The
		// position is clamped at 0 below.
		currentViewPosition.translate(0, -table.getRowHeight() * visibleRowsRemoved);

		if (currentViewPosition.y < 0)
			currentViewPosition.y = 0;

		viewport.setViewPosition(currentViewPosition);
	}

	/**
	 * Returns a view index; getRequest converts it to a model index.
	 */
	protected int getSelectedIndex() {
		return table.getSelectedRow();
	}

	/**
	 * Only a request still present in the model's map for that direction is flagged.
	 */
	public void addSendError(Request.Direction direction, String id) {
		model.setError(direction, id);
	}
}
