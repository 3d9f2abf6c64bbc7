/*
 * Runs a single repeating supervision request as an ActivityManager activity; start replaces any
 * running one, with the interval given in seconds and converted to milliseconds.
 */
package network;

import activity.ActivityManager;

import gui.tab.Response;

public class SupervisionHandler
{
	private ActivityManager activityManager;
	private int activityId;
	
	public SupervisionHandler(ActivityManager activityManager)
	{
		this.activityManager = activityManager;
		
		activityId = -1;
	}
	
	public synchronized void start(int interval)
	{
		// An interval of zero or less leaves any current activity running unchanged.
		if (interval > 0) {
			stop();
			
			String xml = "<Body service=\"supervision\">\n</Body>";
			PacketHandler.PacketInfo packet = new PacketHandler.PacketInfo(true, xml);
			activityId = activityManager.addActivity(interval * 1000, 0, Response.TYPE_ACCEPTANCE, packet);
		}
	}
	
	public synchronized void stop()
	{
		if (activityId > 0) {
			activityManager.stopActivity(activityId);
			activityId = -1;
		}
	}
}
