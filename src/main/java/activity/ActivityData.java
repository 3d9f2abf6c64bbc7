package activity;

import java.util.Observable;

/**
 * The settings and counters of one activity. Every change notifies the observers, so the row in
 * the activity tab follows it.
 */
@SuppressWarnings("deprecation")
public class ActivityData extends Observable {
	private static final int CODE_OK = 200;

	private final int id;
	private final int period;
	private final int transmissions;
	private final int requireResponse;
	private int sent;
	private int responses;
	private int errors;

	/**
	 * @param period milliseconds between two sends.
	 * @param transmissions number of sends, 0 for sending until stopped.
	 * @param requireResponse the response type counted: 1 acceptance, 2 availability, 3 delivery.
	 */
	public ActivityData(int id, int period, int transmissions, int requireResponse) {
		this.id = id;
		this.period = period;
		this.transmissions = transmissions;
		this.requireResponse = requireResponse;
	}

	public synchronized void addSent() {
		sent++;
		changed();
	}

	public synchronized void addRequestSendError() {
		errors++;
		changed();
	}

	/**
	 * A response of the required type with code 200 counts as a response; any response with
	 * another code counts as an error.
	 */
	public synchronized void addResponse(Long requestId, int type, int code) {
		if (code != CODE_OK) {
			errors++;
		} else if (type == requireResponse) {
			responses++;
		} else {
			return;
		}
		changed();
	}

	private void changed() {
		setChanged();
		notifyObservers();
	}

	public int getId() {
		return id;
	}

	public int getPeriod() {
		return period;
	}

	public int getTransmissions() {
		return transmissions;
	}

	public int getRequireResponse() {
		return requireResponse;
	}

	public synchronized int getSent() {
		return sent;
	}

	public synchronized int getResponses() {
		return responses;
	}

	public synchronized int getErrors() {
		return errors;
	}
}
