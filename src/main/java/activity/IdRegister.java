package activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Used to map IDs to ActivityData objects.
 * Entries older than a TTL value are removed when new requests are registered.
 */
public class IdRegister {
	private HashMap<Long, Value> map;
	private long lastTimeCleaned;
	private long TTLValue = 600000; // 10 minutes
	
	/**
	 * Creates a new IdRegister with an empty hash map.
	 */
	public IdRegister() {
		// The first sweep waits until more than three TTL periods after construction, e.g. just
		// over 30 minutes with the 600000 ms TTL.
		lastTimeCleaned = System.currentTimeMillis() + TTLValue * 2; // delays the first clean up of the hash map
		map = new HashMap<Long, Value>();
	}
	
	/**
	 * Maps a requestId to an activityData object.
	 * The current time is added to be able to clean old entries.
	 * @param requestId ID of the request message.
	 * @param activityData an object containing data about an activity
	 */
	public synchronized void registerRequest(long requestId, ActivityData activityData) {
		// Old entries are swept only here, so the map is never pruned while no new requests
		// arrive.
		removeOldEntries();
		
		// A repeated requestId replaces the earlier entry and restarts its age.
		map.put(requestId, new Value(activityData));
	}
	
	public synchronized void removeRequest(Long requestId) {
		map.remove(requestId);
	}
	
	/**
	 * Registers a response in the register.
	 * The corresponding request data given by the requestId is used to complete the information.
	 * If the request data doesn't exist (might have been cleaned up), this information is not added to the activity.
	 * @param requestId ID of the request message.
	 * @param type the type of this response.
	 * @param code the code of this response.
	 * @return true if the request is registered, false otherwise.
	 */
	public synchronized boolean registerResponse(Long requestId, int type, int code) {
		Value value = map.get(requestId);
		
		if(value != null && value.activityData != null) {
			value.activityData.addResponse(requestId, type, code);
			
			return true;
		}
		
		// An entry registered with null activityData still counts as known, but no response is
		// recorded on it.
		if(value != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears the whole register.
	 */
	public synchronized void clear() {
		map.clear();
	}
	
	/**
	 * Checks when was the last time a clean up action was made, and if it is time to remove old entries
	 * the requests are checked for the timestamp previously added to be able to remove entries older
	 * than the TTL value.
	 */
	private void removeOldEntries() {
		long currTime = System.currentTimeMillis();
		
		// Sweeps run at most once per TTL, so an entry may outlive the TTL by up to another TTL
		// before it is removed.
		if(currTime - lastTimeCleaned > TTLValue) {	
			Iterator<Map.Entry<Long, Value>> it = map.entrySet().iterator();
			
			while(it.hasNext()) {
		        Map.Entry<Long, Value> pairs = it.next();
		        long timeAdded = pairs.getValue().timeAdded;
		        
		        if(currTime - timeAdded > TTLValue) {
		        	// Removing through the iterator keeps the iteration over the HashMap valid.
		        	it.remove();
		        }
		    }
			
			lastTimeCleaned = currTime;
		}
	}
	
	/**
	 * Class used to store the ActivityData object together with a timestamp.
	 * This is used to be able to remove entries that have stayed in the list without any response for a long time.
	 */
	private class Value {
		
		private ActivityData activityData;
		private long timeAdded;
		
		/**
		 * Create a new Value object with an ActivityData object.
		 * The Current time is added to be able to clean entries that has exceeded a TTLValue.
		 * @param activityData set the ActivityData object it represents. 
		 */
		public Value(ActivityData activityData) {
			this.activityData = activityData; 
			
			timeAdded = System.currentTimeMillis();
		}
	}
}
