package de.selsavel.server.connect.tool.vlx;

import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;

/**
 * Status codes of a VLX connector of connect-api
 * <br>
 * <strong>Negative</strong> status codes represent errors
 */
public enum VLXWsConnectorStatusCode implements IToolConnectorStatusCode
{
	//Negative status codes
	/**
	 * Tool config versions of the connector do not match
	 */
	ERROR_CONFIG_VERSION(-100, "tool config versions do not match", StatusType.ERROR),
	/**
	 * No VLX config exists for the tool
	 */
	ERROR_CONFIG_MISSING(-101, "tool is not configured", StatusType.ERROR);
	
	private String statusDescription;
	private int statusCode;
	private StatusType statusType;
	
	/**
	 * Negative codes are errors, matching the two constants above, which pair -100 and -101 with
	 * StatusType.ERROR.
	 */
	private VLXWsConnectorStatusCode(int statusCode, String statusDescription, StatusType statusType)
	{
		this.statusCode = statusCode;
		this.statusDescription = statusDescription;
		this.statusType = statusType;
	}
	
	@Override
	public int getStatusCode()
	{
		return this.statusCode;
	}

	@Override
	public String getStatusDescription()
	{
		return this.statusDescription;
	}

	@Override
	public StatusType getStatusType()
	{
		return this.statusType;
	}
	

	/**
	 * The id is the enum constant name, so mapStatusCode can turn it back into the constant with
	 * Enum.valueOf.
	 */
	@Override
	public String getId() {
		return this.name();
	}
}
