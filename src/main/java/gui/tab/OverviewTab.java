/*
 * Builds the panel that shows requests and responses as they are passed to addRequest and
 * addResponse. It has counters and three response-code fields on top, a filterable OverviewTable
 * on the left, a detail list with an XML area on the right, and a log at the bottom. Selecting a
 * table row fills the detail list through updateXmlArea and addRequestToList, and selecting a list
 * entry then shows the XML of the request or of one response. Each committed value in the three
 * integer fields is forwarded to the PacketHandler. The visibility of the detail panel and the
 * log, and the raw-XML choice, are read from and written back to GUI.prefs.
 */
package gui.tab;

import gui.GUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import network.PacketHandler;

	@SuppressWarnings({ "serial", "unused" })
	public class OverviewTab extends JPanel implements ActionListener, PropertyChangeListener {
		
		
		private PacketHandler packetHandler;
		private static final long serialVersionUID = 1L;
	
		
		// These values match the item order of viewDirectionCombo (0 "View all", 1 "View OUT
		// only", 2 "View IN only"), so the combo's selected index can be switched on directly here
		// and in OverviewTable.rowsRemovedFromView.
		public final static int TABLE_VIEW_ALL = 0;
		public final static int TABLE_VIEW_OUT = 1;
		public final static int TABLE_VIEW_IN = 2;
		
		// Keys under which GUI.prefs keeps the detail-panel visibility, the log visibility and the
		// raw-XML checkbox state between runs.
		public static final String PREFS_VIEW_DETAILS = "overview.view_details_window";
		public static final String PREFS_VIEW_LOG = "overview.view_log_window";
		public static final String PREFS_VIEW_RAW_XML = "overview.view_raw_xml";
		// Totals since the last clearAll; they keep counting when the table model drops old rows,
		// so they can exceed the number of rows shown.
		private int requests = 0;
		private int responses = 0;
		private JLabel requestLabel;
		private JLabel responseLabel;
		private JCheckBox autoScroll;
		private JComboBox viewDirectionCombo;
		private JPanel tablePanel;
		private OverviewTable table;
		private JPanel detailPanel;
		// OverviewTable reads and clears this list's selection directly. Row 0 is the request, row
		// 1 a separator, and rows from 2 on are its responses.
		protected JList dataList;
		private DefaultListModel listModel;
		
		// The request whose entries listModel currently holds; set only by addRequestToList and
		// used by updateXmlArea to resolve a list index.
		private Request selectedRequest;
	
		private JTextArea xmlArea;
		private JCheckBox viewRawXmlBox;

		JTextPane logTextPane;
		private JScrollPane logScrollPane;
				
		public Log log;
		private JSplitPane tableDetailSplitPane;
		private JSplitPane centerLogSplitPane;
		
		private JLabel acceptInputLabel;
		private JFormattedTextField acceptInputField;
		
		private JLabel availInputLabel;
		private JFormattedTextField availInputField;
		
		private JLabel delivInputLabel;
		private JFormattedTextField delivInputField;

		
		// createSplitPanes must run last because it wraps tablePanel, detailPanel and
		// logScrollPane, which the three calls before it create.
		public OverviewTab(GUI gui, PacketHandler packetHandler) {
			
			this.packetHandler = packetHandler;
			
			setLayout(new BorderLayout());
	
			createUpperPanel();
			createTablePanel();
			createRightPanel();
			createLogPanel();
			createSplitPanes();
		}
		
		// Each field parses integers and starts at 200. Listening to the "value" property means
		// propertyChange runs when an edit is committed, such as on Enter or focus loss, not on
		// every keystroke.
		private void createUPInputFields(JPanel up) {
			
			acceptInputLabel = new JLabel("Accept code (0==>disable):");
			acceptInputField = new JFormattedTextField(NumberFormat.getIntegerInstance());
			acceptInputField.setValue(200);
			acceptInputField.setColumns(3);
			up.add(acceptInputLabel);
			up.add(acceptInputField);
			acceptInputField.addPropertyChangeListener("value", this);
			
			availInputLabel = new JLabel("Availability code:");
			availInputField = new JFormattedTextField(NumberFormat.getIntegerInstance());
			availInputField.setValue(200);
			availInputField.setColumns(3);
			up.add(availInputLabel);
			up.add(availInputField);
			availInputField.addPropertyChangeListener("value", this);
			
			delivInputLabel = new JLabel("Delivery code:");
			delivInputField = new JFormattedTextField(NumberFormat.getIntegerInstance());
			delivInputField.setValue(200);
			delivInputField.setColumns(3);
			up.add(delivInputLabel);
			up.add(delivInputField);
			delivInputField.addPropertyChangeListener("value", this);
			
		}
		       
	    @Override
	    public void propertyChange(PropertyChangeEvent e) {
	    	
	        Object source = e.getSource();
	       
	        int code =0;
	        
	        if (source == acceptInputField) {
					
	            code = ((Number)acceptInputField.getValue()).intValue();
	            packetHandler.SetAcceptRespCode(code);
	            
	        	acceptInputField.setValue(code);
	        	
	        } else if (source == availInputField) {
	        	
	            code = ((Number)availInputField.getValue()).intValue();
	            packetHandler.SetAvailRespCode(code);
	            
	        	availInputField.setValue(code);
	        	
	        } else if (source == delivInputField) {
	        	
	            code = ((Number)delivInputField.getValue()).intValue();
	            packetHandler.SetDelivRespCode(code);
	            
	        	delivInputField.setValue(code);
	        	
	        }

	    }
			
		private void createUpperPanel() {
			JPanel up = new JPanel();
	
			// Left-aligned flow with 12-pixel horizontal and 5-pixel vertical gaps; the counter
			// labels come first and the code fields follow.
			up.setLayout(new FlowLayout(FlowLayout.LEFT, 12, 5));
			requestLabel = new JLabel("Total requests: " + requests);
			responseLabel = new JLabel("Total responses: " + requests);
			up.add(requestLabel);
			up.add(responseLabel);

            createUPInputFields(up);
			
			add(up, BorderLayout.NORTH);
		}
	
		// TABLE ON THE LEFT SIDE
		private void createTablePanel() {
			
			tablePanel = new JPanel();
			tablePanel.setLayout(new BorderLayout());
	
			// View options
			autoScroll = new JCheckBox("Autoscroll");
			// Autoscroll starts enabled; OverviewTable.addRequest checks it through autoScroll()
			// before scrolling to the last row.
			autoScroll.setSelected(true);
	
			viewDirectionCombo = new JComboBox(new String[] { "View all",
					"View OUT only", "View IN only" });
			viewDirectionCombo.addActionListener(this);
	
			JPanel viewOptions = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 5));
			viewOptions.add(autoScroll);
			viewOptions.add(viewDirectionCombo);
	
			// The table gets this tab so it can call back into it for selection changes,
			// autoscroll, the view direction and the detail list.
			table = new OverviewTable(this);
	
			tablePanel.add(viewOptions, BorderLayout.NORTH);
			// getTable returns the scroll pane around the JTable, not the JTable itself.
			tablePanel.add(table.getTable(), BorderLayout.CENTER);
		}
	
	
		// RIGHT UPPER DETAIL PANEL: LIST AND XML AREA
		private void createRightPanel() {
			detailPanel = new JPanel();
	
			// LEFT LIST
			listModel = new DefaultListModel();
			dataList = new JList(listModel);
			dataList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Negative indices are ignored, so when OverviewTable clears this list's
					// selection the XML area is not refreshed from here.
					if (dataList.getSelectedIndex() >= 0)
						updateXmlArea();
				}
			});
			JScrollPane listPane = new JScrollPane(dataList);
			listPane.setPreferredSize(new Dimension(370, 150));
	
			// RIGHT XML TEXT
			xmlArea = new JTextArea(10, 0);
			// Binding ctrl DELETE to the action name "none" leaves that key without an action in
			// this area.
			xmlArea.getInputMap().put(KeyStroke.getKeyStroke("ctrl DELETE"), "none");
			xmlArea.setEditable(false);
			JScrollPane xmlPane = new JScrollPane(xmlArea,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			xmlPane.setPreferredSize(new Dimension(370, 0));
	
			// preferences
			boolean viewRawXml = GUI.prefs.getBoolean(PREFS_VIEW_RAW_XML, false);
			
			// view raw xml checkbox
			this.viewRawXmlBox = new JCheckBox("View raw XML");
			// Defaults to unchecked when no preference has been stored.
			viewRawXmlBox.setSelected(viewRawXml);
			viewRawXmlBox.addActionListener(this);
	
			detailPanel.setLayout(new BorderLayout());
			detailPanel.add(listPane, BorderLayout.NORTH);
			detailPanel.add(xmlPane, BorderLayout.CENTER);
			detailPanel.add(viewRawXmlBox, BorderLayout.SOUTH);
	
			// The detail panel defaults to visible when no preference exists.
			boolean visible = GUI.prefs.getBoolean(PREFS_VIEW_DETAILS, true);
	
			detailPanel.setVisible(visible);
		}
	
		// BOTTOM LOG
		private void createLogPanel() {
			
			// Together, these two overrides stop long log lines from wrapping. The pane never
			// tracks the viewport width, and it is never made narrower than its parent, so it
			// fills the viewport and a horizontal scrollbar appears only for wider text.
			logTextPane = new JTextPane() {
				@Override
				public void setSize(Dimension d) {
					if (d.width < getParent().getSize().width) {
						d.width = getParent().getSize().width;
					}
					super.setSize(d);
				}
				
				@Override
				public boolean getScrollableTracksViewportWidth() {
					return false;
				}
			};

			// addRequest and addResponse write their log lines through this object, which is built
			// on the pane's styled document.
			log = new Log(logTextPane, logTextPane.getStyledDocument()); 
			
			logTextPane.getInputMap().put(KeyStroke.getKeyStroke("ctrl DELETE"), "none");
			logTextPane.setEditable(false);
			logTextPane.setFont(new Font("monospaced", Font.PLAIN, 12));
			logScrollPane = new JScrollPane(logTextPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			logScrollPane.setBorder(BorderFactory.createTitledBorder("Log"));
			logScrollPane.setPreferredSize(new Dimension(0, 250));
			// Setting both the preferred and the minimum height keeps the split pane from
			// shrinking the log below 250 pixels.
			logScrollPane.setMinimumSize(new Dimension(0, 250));
			boolean visible = GUI.prefs.getBoolean(PREFS_VIEW_LOG, true);
			logScrollPane.setVisible(visible);
		}
	
		private void createSplitPanes() {
			// CENTER: between left table and right detail it's a split pane
			tableDetailSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, detailPanel);
			tableDetailSplitPane.setBorder(BorderFactory.createTitledBorder("Last requests (1000)"));
			// A weight of 1.0 gives all extra or lost width to the table, so the detail panel
			// keeps its size when the window is resized.
			tableDetailSplitPane.setResizeWeight(1.0);
			
			// LOWER DOWN IN THE LOG
			centerLogSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableDetailSplitPane, logScrollPane);
			centerLogSplitPane.setBorder(null);
			// Likewise, height changes go to the table and detail area, and the log keeps its
			// height.
			centerLogSplitPane.setResizeWeight(1.0);
	
			// CENTER ALL
			add(centerLogSplitPane, BorderLayout.CENTER);
		}
	
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == viewDirectionCombo) {
				// Each filter method clears the table selection. That triggers OverviewTable's
				// listener, which also clears dataList, so the list index is saved first.
				// Restoring it afterwards makes the list listener show that entry of
				// selectedRequest again.
				int select = dataList.getSelectedIndex(); // keep selection
	
				switch (viewDirectionCombo.getSelectedIndex()) {
				case TABLE_VIEW_ALL:
					table.viewAll();
					break;
				case TABLE_VIEW_OUT:
					table.viewOutOnly();
					break;
				case TABLE_VIEW_IN:
					table.viewInOnly();
					break;
				}
	
				if (select >= 0) {
					dataList.setSelectedIndex(select);
				}
			} else if (e.getSource() == viewRawXmlBox) {
				// Redraws the current entry in the chosen format, then saves the checkbox state as
				// a preference.
				updateXmlArea();
				
				GUI.prefs.putBoolean(PREFS_VIEW_RAW_XML, 
				  viewRawXmlBox.isSelected());
			}
		}
	
		// The returned index is compared against the TABLE_VIEW constants.
		protected int getViewDirection() {
			return viewDirectionCombo.getSelectedIndex();
		}
	
		protected void setXmlArea(String xml) {
			xmlArea.setText(xml);
			// Moving the caret to 0 scrolls the area back to the start of the new text.
			xmlArea.setCaretPosition(0);
		}
	
		public void clearAll() {
			requests = 0;
			responses = 0;
			requestLabel.setText("Total requests: 0");
			responseLabel.setText("Total responses: 0");
			table.clearModel();
			listModel.clear();
			xmlArea.setText("");
			logTextPane.setText("");
		}
	
		protected boolean autoScroll() {
			return autoScroll.isSelected();
		}
	
		// Rebuilds the list as [1] for the request, a separator, then one entry per response in
		// the order getResponses returns them. The bracketed number of a response equals its list
		// index; with two responses they are [2] and [3] at indices 2 and 3, which updateXmlArea
		// turns back into response positions 0 and 1 by subtracting 2. Clearing the model also
		// drops any list selection.
		protected void addRequestToList(Request request) {
			listModel.clear();
			listModel.addElement("[1] Request (id: " + request.getId() + ")");
			listModel.addElement("---------------------------------------");
			int i = 2;
			for (Response r : request.getResponses()) {
				listModel.addElement("[" + i + "] Response, " + r.toString());
				i++;
			}
	
			selectedRequest = request;
		}
	
		public void viewLogWindow() {
			logScrollPane.setVisible(true);
			// resetToPreferredSizes moves the divider so the log gets its 250-pixel preferred
			// height again.
			centerLogSplitPane.resetToPreferredSizes();
			GUI.prefs.putBoolean(PREFS_VIEW_LOG, true);
		}
	
		public void hideLogWindow() {
			logScrollPane.setVisible(false);
			GUI.prefs.putBoolean(PREFS_VIEW_LOG, false);
		}
	
		public void viewDetailWindow() {
			detailPanel.setVisible(true);
			// Repositions the divider so the detail panel regains its 370-pixel preferred width.
			tableDetailSplitPane.resetToPreferredSizes();
			GUI.prefs.putBoolean(PREFS_VIEW_DETAILS, true);
		}
	
		public void hideDetailWindow() {
			detailPanel.setVisible(false);
			GUI.prefs.putBoolean(PREFS_VIEW_DETAILS, false);
		}
	
		protected boolean viewRawXml() {
			return viewRawXmlBox.isSelected();
		}
	
		// The table may drop its oldest rows and autoscroll while adding. The log line depends on
		// direction: an OUT request with service "X" and id "7" logs "Sending 'X', Id: 7", and any
		// other direction logs "'X' received, Id: 7".
		public void addRequest(final Request request) {
			table.addRequest(request);
	
			requests++;
			requestLabel.setText("Total requests: " + requests);

			String message;
			
			if (request.getDirection() == Request.Direction.OUT)
				message = "Sending '" + request.getService() + "', ";
			else
				message = "'" + request.getService() + "' received, ";
			
			message += "Id: " + request.getId();
			
			log.appendMessage(message);
				
		}
	
		// idDirection is the direction of the request the id belongs to: OUT means this side sent
		// the request, so the response was received. The counter and the log line are updated even
		// when the model finds no request with that id. Responses with an error go to
		// appendErrorMessage.
		public void addResponse(final Request.Direction idDirection, final String id,
				final Response resp) {

			table.addResponse(idDirection, id, resp);
			
			responses++;
			responseLabel.setText("Total responses: " + responses);
			
			String prefix;
			if (idDirection == Request.Direction.OUT)
				prefix = "Response received, ";
			else
				prefix = "Sending response, ";
			
			String message = prefix + resp.toString() + ", ";
			message += "Id: " + id;

			if (resp.hasError())
				log.appendErrorMessage(message);
			else
				log.appendMessage(message);
		}
	
		protected void updateXmlArea() {
			// A list selection takes priority over a table selection. OverviewTable's listener
			// clears the list before calling here, so choosing a new table row always reaches the
			// second branch. That branch shows the request XML and fills the list. If nothing is
			// selected, the area is left as it is.
			int viewIndex = table.getSelectedIndex();
			int listIndex = dataList.getSelectedIndex();
			
			boolean viewRawXml = viewRawXmlBox.isSelected(); 
			
			if (listIndex >= 0) {
				if (listIndex == 0) {
					setXmlArea(selectedRequest.getXml(viewRawXml));
				} else if (listIndex == 1) {
					setXmlArea("");
				} else if (listIndex >= 2) {
					setXmlArea(selectedRequest.getResponses().get(listIndex - 2).getXml(
							viewRawXml));
				}
			} else if (viewIndex >= 0) {
				Request request = table.getRequest(viewIndex);
				setXmlArea(request.getXml(viewRawXml()));
	
				addRequestToList(request);
			}
		}
	
		// The model flags the request and repaints its row, which the table's renderer then draws
		// in red.
		public void addSendError(Request.Direction direction, String id) {
			table.addSendError(direction, id);
		}
	
	}
