/*
 * Represents one logged request: its time, direction, activity id, service and id sit in an array
 * addressed by the INDEX_ constants, beside the raw XML, an error flag and the responses added to
 * it. The constructor fills the array in the order those constants expect, and each typed getter
 * casts its slot back, so changing the order in one place means changing it in both.
 */
package gui.tab;

import java.util.LinkedList;

import utils.DateUtils;
import utils.XML;

public class Request {

	private static int INDEX_TIME = 0;
	private static int INDEX_DIRECTION = 1;
	private static int INDEX_ACTIVITY_ID = 2;
	private static int INDEX_SERVICE = 3;
	private static int INDEX_ID = 4;

	public enum Direction {IN, OUT};
	private Object[] data = new Object[] {};
	private String xml;
	private LinkedList<Response> responses;
	private boolean hasError;

	/**
	 * A null service is stored as "<Unknown>" and a null activityId as "", so those two getters
	 * never return null; id and xml are kept as given.
	 */
	public Request(Direction dir, String service, String id,  String activityId, String xml) {
		if (service == null)
			service = "<Unknown>";
		if (activityId == null)
			activityId = "";
		data = new Object[] {DateUtils.getDateAndTime(), dir, activityId, service, id};
		this.xml = xml;
		responses = new LinkedList<Response>();
		hasError = false;
	}

	public void setHasError(boolean b) {
		hasError = b;
	}

	public boolean hasError() {
		return hasError;
	}

	protected void addResponse(Response response) {
		responses.add(response);
	}

	/**
	 * Writes a slot by index with no type check; storing a value of the wrong type makes the
	 * matching typed getter throw ClassCastException.
	 */
	protected void setData(int num, Object obj) {
		data[num] = obj;
	}

	protected Object getData(int num) {
		return data[num];
	}

	public String getTime() {
		return (String)data[INDEX_TIME];
	}

	public Direction getDirection() {
		return (Direction)data[INDEX_DIRECTION];
	}
	
	public String ActivityId() {
		return (String)data[INDEX_ACTIVITY_ID];
	}

	public String getService() {
		return (String)data[INDEX_SERVICE];
	}

	public String getId() {
		return (String)data[INDEX_ID];
	}

	/**
	 * The raw XML is returned when pretty output is turned off or when XML.prettyPrint returns
	 * null.
	 */
	public String getXml(boolean disablePrettyXml) {
		String nice = XML.prettyPrint(xml, null);
		if (disablePrettyXml || nice == null)
			return xml;
		return nice;
	}

	/**
	 * The live list is returned, so changes made by the caller change this request's responses.
	 */
	public LinkedList<Response> getResponses() {
		return responses;
	}

}
