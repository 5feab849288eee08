/*
 * Outcome codes for connector operations, each with a fixed numeric value: 0 for success and 2999
 * to 3006 for failures.
 */
package ag.smaser.trip.cfw;

public enum ConnectorReturnCode {
	Success(0),
	InvalidArgument(3001),
	InitializationError(3003),
	NotSupported(3006),
	Unknown(2999);
	
	private final int m_code; 
	
	private ConnectorReturnCode(int code) {
		m_code = code;
	}
	
	public int getCode() {
		return m_code;
	}

}
