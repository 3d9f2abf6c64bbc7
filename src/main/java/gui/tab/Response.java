/*
 * Models one response to a Request, tagged with one of the TYPE_ constants and a numeric code.
 * getStatus turns the type into a label, hasError decides failure from the type, code and error
 * flag, and setRequest links the response back to its request.
 */
package gui.tab;

import utils.XML;

public class Response {

	public static final int TYPE_ACCEPTANCE = 1;
	public static final int TYPE_AVAILABILITY = 2;
	public static final int TYPE_DELIVERY = 3;
	public static final int TYPE_MANUAL_ACKNOWLEDGE = 4;
	public static final int TYPE_INTERACTION_RESPONSE = 5;

	private Request request;
	private int type;
	private int code;
	private String xml;
	private boolean error;

	public Response(int type, int code, String xml, boolean error) {
		this.type = type;
		this.code = code;
		this.xml = xml;
		this.error = error;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public Request getRequest() {
		return request;
	}

	public String getXml(boolean disablePrettyXml) {
		String nice = XML.prettyPrint(xml, null);
		if (disablePrettyXml || nice == null)
			return xml;
		return nice;
	}

	public String getStatus() {
		switch (type) {
		case TYPE_ACCEPTANCE:
			return "Acceptance";
		case TYPE_AVAILABILITY:
			return "Availability";
		case TYPE_DELIVERY:
			return "Delivery";
		case TYPE_MANUAL_ACKNOWLEDGE:
			return "Manual acknowledge";
		case TYPE_INTERACTION_RESPONSE:
			return "Interaction response";
		}
		// Any type outside the TYPE_ constants gets this label.
		return "<Unknown>";
	}

	/**
	 * Availability responses fail only by the error flag, while every other type also fails on any
	 * code other than 200; with the flag false and code 500, a delivery counts as an error but an
	 * availability does not.
	 */
	public boolean hasError() {
		if (type == TYPE_AVAILABILITY)
			return error;
		return error || code != 200;
	}

	public int getCode() {
		return code;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		// A code of -1 prints as "-", for example "Status: Acceptance, Code: -".
		return "Status: " + getStatus() + ", Code: " + (code == -1 ? "-" : code);
	}

	public void setHasError(boolean hasError) {
		this.error = hasError;
	}

}
