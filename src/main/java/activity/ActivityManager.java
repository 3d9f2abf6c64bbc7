package activity;

import gui.GUI;

import java.util.HashMap;

import network.PacketHandler;

/**
 * Runs the activities: each one has its own thread that sends a packet a number of times, period
 * milliseconds apart. Called from the event dispatch thread, the network threads and the senders.
 */
public class ActivityManager {
	private final PacketHandler packetHandler;
	private final IdRegister idRegister;
	private GUI gui;
	private final HashMap<Integer, Sender> activities = new HashMap<Integer, Sender>();
	private int nextId = 1;

	public ActivityManager(PacketHandler packetHandler, IdRegister idRegister) {
		this.packetHandler = packetHandler;
		this.idRegister = idRegister;
	}

	public synchronized void setGui(GUI gui) {
		this.gui = gui;
	}

	/**
	 * Starts a new activity and returns its id, which is above 0.
	 * @param transmissions the number of sends, 0 for sending until stopped.
	 */
	@SuppressWarnings("deprecation")
	public synchronized int addActivity(int period, int transmissions, int requireResponse,
			PacketHandler.PacketInfo packetInfo) {
		ActivityData activityData = new ActivityData(nextId++, period, transmissions, requireResponse);
		activityData.addObserver(gui);
		Sender sender = new Sender(activityData, packetInfo);
		activities.put(activityData.getId(), sender);
		gui.addActivity(activityData);
		sender.start();
		return activityData.getId();
	}

	/**
	 * Stops the activity and removes it. An id that is not held is ignored.
	 */
	public synchronized void stopActivity(int activityId) {
		Sender sender = activities.remove(activityId);
		if (sender != null) {
			sender.interrupt();
			gui.removeActivity(activityId);
		}
	}

	/**
	 * Stops every activity. They are kept with their counters.
	 */
	public synchronized void stopAll() {
		for (Sender sender : activities.values())
			sender.interrupt();
	}

	/**
	 * Stops and forgets every activity, and forgets every request sent.
	 */
	public synchronized void clear() {
		stopAll();
		activities.clear();
		idRegister.clear();
	}

	public synchronized int getNumberActivities() {
		return activities.size();
	}

	private class Sender extends Thread {
		private final ActivityData activityData;
		private final PacketHandler.PacketInfo packetInfo;

		public Sender(ActivityData activityData, PacketHandler.PacketInfo packetInfo) {
			super("Activity " + activityData.getId());
			this.activityData = activityData;
			this.packetInfo = packetInfo;
		}

		@Override
		public void run() {
			int transmissions = activityData.getTransmissions();
			try {
				for (int i = 0; (transmissions == 0 || i < transmissions) && !isInterrupted(); i++) {
					if (i > 0)
						Thread.sleep(activityData.getPeriod());
					packetHandler.sendPacket(packetInfo, String.valueOf(activityData.getId()), activityData);
					activityData.addSent();
				}
			} catch (InterruptedException e) {
				// Stopped
			}
		}
	}
}
