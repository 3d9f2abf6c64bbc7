/*
 * Starts the test client by setting the system look and feel, building the shared register,
 * packet, activity, supervision and connection handlers plus the GUI, and then wiring them
 * together before the connect dialog is shown.
 */
package main;

import activity.ActivityManager;
import activity.IdRegister;

import gui.GUI;

import javax.swing.UIManager;

import network.ConnectionHandler;
import network.PacketHandler;
import network.SupervisionHandler;

public class Main
{
	public static final String OAPTEST_VERSION = "1.1";
	
	public Main()
	{
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			// If the look and feel cannot be set, the process exits with status 1 before any
			// handler exists.
			System.exit(1);
		}
		
		IdRegister idRegister = new IdRegister();
		PacketHandler packetHandler = new PacketHandler(idRegister);
		ActivityManager activityManager = new ActivityManager(packetHandler, idRegister);
		SupervisionHandler supervisionHandler = new SupervisionHandler(activityManager);
		ConnectionHandler connectionHandler = new ConnectionHandler(packetHandler, idRegister, activityManager,
				supervisionHandler);
		GUI gui = new GUI(connectionHandler, packetHandler, activityManager, supervisionHandler);
		
		gui.initGui();
		// These objects are created before the GUI, and PacketHandler before ConnectionHandler, so
		// those references are filled in by setters afterwards; no packet can be sent before this
		// block has run.
		packetHandler.setConnectionHandler(connectionHandler);
		packetHandler.setGui(gui);
		connectionHandler.setGui(gui);
		activityManager.setGui(gui);
		
		gui.viewConnectDialog();
	}
	
	public static void main(String[] args)
	{
		new Main();
	}
}
