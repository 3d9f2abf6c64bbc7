package gui;

import activity.ActivityManager;

import gui.tab.OverviewTab;
import gui.usermessages.SendDialog;
import gui.usermessages.ViewAllDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import main.Main;

import network.ConnectionHandler;
import network.PacketHandler;
import network.SupervisionHandler;

/**
 * The menu bar of the GUI
 */
public class Menu extends JMenuBar implements ActionListener {

  private static final long serialVersionUID = 1L;

  private final GUI gui;

  /*
   * Currently held objects and references
   */
  private ConnectionHandler connectionHandler;
  private PacketHandler packetHandler;
  private OverviewTab overviewTab;
  private ActivityManager activityManager;
  private SupervisionHandler supervisionHandler;
  private JFrame frame;

  /*
   * The menus
   */
  private JMenu fileMenu;
  private JMenu viewMenu;
  private JMenu systemMenu;
  private JMenu messagesMenu;
  private JMenu helpMenu;

  /*
   * The menu items
   */
  // File menu items
  private JMenuItem fileConnect;
  private JMenuItem fileDisconnect;
  private JMenuItem fileLogToFile;
  private JMenuItem fileExit;
  // View menu items
  private JCheckBoxMenuItem viewLogWindow;
  private JCheckBoxMenuItem viewDetailWindow;
  private JMenuItem viewOpenOverview;
  private JMenuItem viewOpenActivity;
  private JMenuItem viewClearTab;
  private JMenuItem viewClearAll;
  // System menu items
  private JMenuItem systemAddClient;
  private JMenuItem systemRemoveClient;
  private JMenu systemSubscriptionStart;
  private JMenuItem systemStartUserData;
  private JMenuItem systemStartAlarm;
  private JMenu systemSubscriptionStop;
  private JMenuItem systemStopUserData;
  private JMenuItem systemStopAlarm;
  // Messages menu items
  private JMenuItem messagesSend;
  private JMenuItem messagesEdit;
  // Help menu items
  private JMenuItem helpAbout;


  /**
   * Creates a new menu bar object
   * 
   * @param gui the GUI parent
   * @param connectionHandler Handles connection with server
   * @param packetHandler Handles protocol packets
   * @param overviewTab The overview tab
   * @param activityManager The manager of the messaging activities
   * @param supervisionHandler Supervises the client
   * @param frame The parent frame
   */
  public Menu(GUI gui, ConnectionHandler connectionHandler,
              PacketHandler packetHandler, OverviewTab overviewTab,
              ActivityManager activityManager,
              SupervisionHandler supervisionHandler, JFrame frame) {

    // Hang on to the GUI
    this.gui = gui;

    // Hang on to the provided references
    this.connectionHandler = connectionHandler;
    this.packetHandler = packetHandler;
    this.overviewTab = overviewTab;
    this.activityManager = activityManager;
    this.supervisionHandler = supervisionHandler;
    this.frame = frame;

    // Initialise the menu bar items
    this.fileMenu = new JMenu("File");
    this.fileMenu.setMnemonic('F');
    this.viewMenu = new JMenu("View");
    this.viewMenu.setMnemonic('V');
    this.systemMenu = new JMenu("System");
    this.systemMenu.setMnemonic('S');
    // The System and Messages menus start disabled and are enabled only by setConnected, so their
    // actions cannot fire before a connection exists.
    this.systemMenu.setEnabled(false);
    this.messagesMenu = new JMenu("Messages");
    this.messagesMenu.setMnemonic('M');
    this.messagesMenu.setEnabled(false);
    this.helpMenu = new JMenu("Help");
    this.helpMenu.setMnemonic('H');

    // Add the menus to the menu bar
    this.add(this.fileMenu);
    this.add(this.viewMenu);
    this.add(this.systemMenu);
    this.add(this.messagesMenu);
    this.add(this.helpMenu);

    // Add the individual menu items to the menus
    this.addFileMenu();
    this.addViewMenu();
    this.addSystemMenu();
    this.addMessagesMenu();
    this.addHelpMenu();

    // Return nothing
    return;

  }


  /**
   * Adds the menu items of the File menu
   */
  private void addFileMenu() {

    // Create the menu items
    this.fileConnect = new JMenuItem("Connect...");
    this.fileConnect.setMnemonic('C');
    this.fileConnect.addActionListener(this);
    this.fileConnect.setActionCommand("connect");

    this.fileDisconnect = new JMenuItem("Disconnect");
    // Disconnect starts disabled to match the initial unconnected state; setConnected and
    // setDisconnected toggle it opposite to Connect.
    this.fileDisconnect.setEnabled(false);
    this.fileDisconnect.setMnemonic('D');
    this.fileDisconnect.addActionListener(this);
    this.fileDisconnect.setActionCommand("disconnect");

    this.fileLogToFile = new JMenuItem("Log to file...");
    this.fileLogToFile.setEnabled(true);
    this.fileLogToFile.setMnemonic('L');
    // Ctrl+L opens the log export dialog without opening the File menu.
    this.fileLogToFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
                                                   KeyEvent.CTRL_DOWN_MASK));
    this.fileLogToFile.addActionListener(this);
    this.fileLogToFile.setActionCommand("logToFile");

    this.fileExit = new JMenuItem("Exit");
    this.fileExit.setMnemonic('X');
    this.fileExit.addActionListener(this);
    this.fileExit.setActionCommand("exit");

    // Add the menu items to the menu
    this.fileMenu.add(this.fileConnect);
    this.fileMenu.add(this.fileDisconnect);
    this.fileMenu.addSeparator();
    this.fileMenu.add(this.fileLogToFile);
    this.fileMenu.addSeparator();
    this.fileMenu.add(this.fileExit);

    // Return nothing
    return;

  }


  /**
   * Adds the menu items of the View menu
   */
  private void addViewMenu() {

    // Create the menu items
    this.viewLogWindow = new JCheckBoxMenuItem("View log window");

    // Set the check box state based on the GUI preference setting
    boolean logWindowVisible = GUI.prefs.getBoolean(
                                              OverviewTab.PREFS_VIEW_LOG,
                                              true);

    // The check box takes the stored preference, which defaults to visible when none is stored.
    // Only a later click on the item calls the overview tab; nothing here applies the state.
    this.viewLogWindow.setSelected(logWindowVisible);
    this.viewLogWindow.setMnemonic('L');
    this.viewLogWindow.addActionListener(this);
    this.viewLogWindow.setActionCommand("logWindow");

    this.viewDetailWindow = new JCheckBoxMenuItem("View detail window");
    // Set the check box state based on the GUI preference setting
    boolean detailWindowVisible = GUI.prefs.getBoolean(
                                             OverviewTab.PREFS_VIEW_DETAILS,
                                             true);

    // The details preference is read the same way and also defaults to visible when absent.
    this.viewDetailWindow.setSelected(detailWindowVisible);
    this.viewDetailWindow.setMnemonic('D');
    this.viewDetailWindow.addActionListener(this);
    this.viewDetailWindow.setActionCommand("detailWindow");

    this.viewOpenOverview = new JMenuItem("Open overview tab");
    this.viewOpenOverview.setMnemonic('O');
    // Function keys select tabs: F1 opens the overview tab and F2 opens the activity tab.
    this.viewOpenOverview.setAccelerator(KeyStroke.getKeyStroke("F1"));
    this.viewOpenOverview.addActionListener(this);
    this.viewOpenOverview.setActionCommand("openOverview");

    this.viewOpenActivity = new JMenuItem("Open activity tab");
    this.viewOpenActivity.setMnemonic('A');
    this.viewOpenActivity.setAccelerator(KeyStroke.getKeyStroke("F2"));
    this.viewOpenActivity.addActionListener(this);
    this.viewOpenActivity.setActionCommand("openActivity");

    this.viewClearTab = new JMenuItem("Clear current tab");
    // Ctrl+Delete clears only the current tab. Ctrl+Shift+Delete below clears every tab.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                                                InputEvent.CTRL_MASK);
    this.viewClearTab.setAccelerator(keyStroke);
    this.viewClearTab.setMnemonic('C');
    this.viewClearTab.addActionListener(this);
    this.viewClearTab.setActionCommand("clearTab");

    this.viewClearAll = new JMenuItem("Clear all");
    // KeyStroke.getKeyStroke(String) returns null for a malformed description, which would leave
    // the item without an accelerator.
    this.viewClearAll.setAccelerator(
                          KeyStroke.getKeyStroke("ctrl shift DELETE"));
    this.viewClearAll.setMnemonic('A');
    this.viewClearAll.addActionListener(this);
    this.viewClearAll.setActionCommand("clearAll");

    // Add the menu items to the menu
    this.viewMenu.add(this.viewLogWindow);
    this.viewMenu.add(this.viewDetailWindow);
    this.viewMenu.addSeparator();
    this.viewMenu.add(this.viewOpenOverview);
    this.viewMenu.add(this.viewOpenActivity);
    this.viewMenu.addSeparator();
    this.viewMenu.add(this.viewClearTab);
    this.viewMenu.add(this.viewClearAll);

    // Return nothing
    return;

  }


  /**
   * Adds the menu items of the System menu
   */
  private void addSystemMenu() {

    // Create the menu items
    this.systemAddClient = new JMenuItem("Add client...");
    this.systemAddClient.setMnemonic('A');
    // Ctrl+1, Ctrl+2 and Ctrl+3 are bound to adding a client, starting user data and starting
    // alarms.
    this.systemAddClient.setAccelerator(
                          KeyStroke.getKeyStroke(KeyEvent.VK_1,
                                   KeyEvent.CTRL_DOWN_MASK));
    this.systemAddClient.addActionListener(this);
    this.systemAddClient.setActionCommand("addClient");

    this.systemRemoveClient =  new JMenuItem("Remove client");
    this.systemRemoveClient.setMnemonic('R');
    this.systemRemoveClient.setAccelerator(
                              KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                       KeyEvent.CTRL_DOWN_MASK));
    this.systemRemoveClient.addActionListener(this);
    this.systemRemoveClient.setActionCommand("removeClient");

    this.systemSubscriptionStart = new JMenu("Start subscription");
    // Both submenu labels begin with "S", so each uses a different letter from its label ('T' and
    // 'O') as its mnemonic.
    this.systemSubscriptionStart.setMnemonic('T');

    this.systemStartUserData = new JMenuItem("User data");
    this.systemStartUserData.setMnemonic('U');
    this.systemStartUserData.setAccelerator(
                               KeyStroke.getKeyStroke(KeyEvent.VK_2,
                                        KeyEvent.CTRL_DOWN_MASK));
    this.systemStartUserData.addActionListener(this);
    this.systemStartUserData.setActionCommand("startUserData");

    this.systemStartAlarm = new JMenuItem("Alarm");
    this.systemStartAlarm.setMnemonic('A');
    this.systemStartAlarm.setAccelerator(
                             KeyStroke.getKeyStroke(KeyEvent.VK_3,
                                      KeyEvent.CTRL_DOWN_MASK));
    this.systemStartAlarm.addActionListener(this);
    this.systemStartAlarm.setActionCommand("startAlarm");

    this.systemSubscriptionStart.add(this.systemStartUserData);
    this.systemSubscriptionStart.add(this.systemStartAlarm);

    this.systemSubscriptionStop = new JMenu("Stop subscription");
    this.systemSubscriptionStop.setMnemonic('O');

    // The stop items get mnemonics but no accelerators, unlike the start items.
    this.systemStopUserData = new JMenuItem("User data");
    this.systemStopUserData.setMnemonic('U');
    this.systemStopUserData.addActionListener(this);
    this.systemStopUserData.setActionCommand("stopUserData");

    this.systemStopAlarm = new JMenuItem("Alarm");
    this.systemStopAlarm.setMnemonic('A');
    this.systemStopAlarm.addActionListener(this);
    this.systemStopAlarm.setActionCommand("stopAlarm");

    this.systemSubscriptionStop.add(this.systemStopUserData);
    this.systemSubscriptionStop.add(this.systemStopAlarm);

    // Add the menu items to the menu
    this.systemMenu.add(this.systemAddClient);
    this.systemMenu.add(this.systemRemoveClient);
    this.systemMenu.addSeparator();
    this.systemMenu.add(this.systemSubscriptionStart);
    this.systemMenu.add(this.systemSubscriptionStop);

    // Return nothing
    return;

  }


  /**
   * Adds the menu items of the Messages menu
   */
  private void addMessagesMenu() {

    // Create the message menu items
    this.messagesSend = new JMenuItem("Send...");
    this.messagesSend.setAccelerator(KeyStroke.getKeyStroke("F5"));
    // setMnemonic(char) converts lowercase letters to uppercase, so 's' acts the same as 'S'.
    this.messagesSend.setMnemonic('s');
    this.messagesSend.addActionListener(this);
    this.messagesSend.setActionCommand("sendMessage");

    this.messagesEdit = new JMenuItem("Edit...");
    this.messagesEdit.setAccelerator(KeyStroke.getKeyStroke("F4"));
    this.messagesEdit.setMnemonic('e');
    this.messagesEdit.addActionListener(this);
    this.messagesEdit.setActionCommand("editMessages");

    // Add the messages menu items to the messages menu
    this.messagesMenu.add(this.messagesSend);
    this.messagesMenu.add(this.messagesEdit);

    // Return nothing
    return;

  }


  /**
   * Adds the menu items of the Help menu
   */
  private void addHelpMenu() {

    // Create the menu items
    this.helpAbout = new JMenuItem("About...");
    this.helpAbout.setMnemonic('a');
    this.helpAbout.addActionListener(this);
    this.helpAbout.setActionCommand("about");

    // Add the menu items to the menu
    this.helpMenu.add(this.helpAbout);

    // Return nothing
    return;

  }


  /**
   * Runs the correct method when a menu item or key is selected
   * 
   * @param event The fired event
   */
  @Override
  public void actionPerformed(ActionEvent event) {

    // Check whether it is a command we can handle
    String actionCommand = event.getActionCommand();

    // Each command string must match the one given to setActionCommand on its item. An accelerator
    // fires the same command as a click, and any command not listed here is ignored.
    if (actionCommand.equals("connect")) {
      // Connect to the server
      new ConnectDialog(this.connectionHandler, this.frame);

    } else if (actionCommand.equals("disconnect")) {
      // Disconnect from the server
      this.overviewTab.log.appendSystemMessage("Disconnected from server");
      // The log line is written first, then the connection is closed without reconnecting, then
      // every messaging activity is stopped. The menu items are not updated here; that happens
      // only when setDisconnected is called.
      this.connectionHandler.disconnectWithoutReconnect();
      this.activityManager.stopAll();

    } else if (actionCommand.equals("logToFile")) {
      // Export the log to a file  
      new LogToFileDialog(this.overviewTab.log, this.frame);

    } else if (actionCommand.equals("exit")) {
      // Terminate application
      System.exit(0);

    } else if (actionCommand.equals("logWindow")) {
      // Show or hide the log window
      if (this.viewLogWindow.getState()) {
        // The check box has already toggled when this event arrives, so getState gives the new
        // state. The preference is not written here.
        this.overviewTab.viewLogWindow();
      } else {
        this.overviewTab.hideLogWindow();
      }

    } else if (actionCommand.equals("detailWindow")) {
      // Show or hide the detail window
      if (this.viewDetailWindow.getState()) {
        this.overviewTab.viewDetailWindow();
      } else {
        this.overviewTab.hideDetailWindow();
      }

    } else if (actionCommand.equals("openOverview")) {
      // Open  the overview tab
      this.gui.openOverviewTab();

    } else if (actionCommand.equals("openActivity")) {
      // Open the activity tab
      this.gui.openActivityTab();

    } else if (actionCommand.equals("clearTab")) {
      // Clear the current tab
      this.gui.clearCurrentTab();

    } else if (actionCommand.equals("clearAll")) {
      // Clear all tabs
      this.gui.clearAll();

    } else if (actionCommand.equals("addClient")) {
      // Open the add client dialogue
      new AddClientDialog(this.frame, this.packetHandler,
                                 this.supervisionHandler);

    } else if (actionCommand.equals("removeClient")) {
      // Request removal of the client
      this.packetHandler.sendRemoveClient();

      // Stop supervising the client
      this.supervisionHandler.stop();

    } else if (actionCommand.equals("startUserData")) {
      // Request to receive user data
      this.packetHandler.sendSubscriptionStartUserData();
    } else if (actionCommand.equals("startAlarm")) {
      // Request to receive alarms
      this.packetHandler.sendSubscriptionStartAlarm();

    } else if (actionCommand.equals("stopUserData")) {
      // Stop receiving user data
      this.packetHandler.sendSubscriptionStopUserData();

    } else if (actionCommand.equals("stopAlarm")) {
      // Stop receiving alarms
      this.packetHandler.sendSubscriptionStopAlarm();

    } else if (actionCommand.equals("sendMessage")) {
      // Open the send message window
      new SendDialog(this.activityManager, this.frame);

    } else if (actionCommand.equals("editMessages")) {
      // Open the edit messages window
      new ViewAllDialog(this.frame);

    } else if (actionCommand.equals("about")) {
      // Open the about window
      this.viewAboutWindow();
    }

    // Return nothing
    return;

  }


  /**
   * Opens the about information window
   */
  private void viewAboutWindow() {

    // Create the message to display
    String message = "About OAPTest\n"
                                      + "Version: " + Main.OAPTEST_VERSION;

    // Display the message, opening a message dialogue
    JOptionPane.showMessageDialog(this.frame, message);

    // Return nothing
    return;

  }


  /**
   * Sets the menu items for a disconnected state
   */
  protected void setDisconnected() {

    // This method is the exact mirror of setConnected. Disabling a whole menu also makes every
    // item and submenu inside it unreachable through the menu.
    this.fileConnect.setEnabled(true);
    this.fileDisconnect.setEnabled(false);
    this.systemMenu.setEnabled(false);
    this.messagesMenu.setEnabled(false);

    // Return nothing
    return;

  }


  /**
   * Sets the menu items for a connected state
   */
  protected void setConnected() {

    // Connect is disabled while connected, so a second connect dialog cannot be opened from the
    // menu.
    this.fileConnect.setEnabled(false);
    this.fileDisconnect.setEnabled(true);
    this.systemMenu.setEnabled(true);
    this.messagesMenu.setEnabled(true);

    // Return nothing
    return;

  }


}
