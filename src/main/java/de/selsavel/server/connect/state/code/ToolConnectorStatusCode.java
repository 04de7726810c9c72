/*
 * Fixed set of connector status codes: zero and positive codes are NORMAL, negative ones ERROR.
 */
package de.selsavel.server.connect.state.code;

public enum ToolConnectorStatusCode implements IToolConnectorStatusCode {

	UNKNOWN(0, "tool state is unknown", StatusType.NORMAL), OK(1, "tool has no issues", StatusType.NORMAL),

	ERROR(-1, "tool stopped because of an error", StatusType.ERROR),
	ERROR_NO_PROJECT(-2, "tool is not assigned to any project", StatusType.ERROR),
	ERROR_NOT_IN_DATABASE(-3, "tool entity cannot be located in database", StatusType.ERROR);

	private int statusCode;
	private String statusDescription;
	private StatusType statusType;

	/**
	 * Each constant fixes its numeric code, text and type here, and no setter changes them.
	 */
	private ToolConnectorStatusCode(int statusCode, String statusDescription, StatusType statusType) {
		this.statusCode = statusCode;
		this.statusDescription = statusDescription;
		this.statusType = statusType;
	}

	@Override
	public int getStatusCode() {
		return this.statusCode;
	}

	@Override
	public String getStatusDescription() {
		return this.statusDescription;
	}

	@Override
	public StatusType getStatusType() {
		return this.statusType;
	}

	/**
	 * The id is the constant name, for example "ERROR_NO_PROJECT", unlike the numeric id of MQTT
	 * statuses.
	 */
	@Override
	public String getId() {
		return this.name();
	}

}
