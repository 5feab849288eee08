/*
 * Checked exception that carries a ConnectorReturnCode, whose numeric value getCode exposes within
 * the package.
 */
package ag.smaser.trip.cfw;

public class ConnectorException extends Exception {
	private static final long serialVersionUID = 42L;

	private ConnectorReturnCode m_code;
	
	public ConnectorException(ConnectorReturnCode code) {
		// A null code is replaced by Unknown, so getCode later returns 2999 instead of
		// dereferencing null.
		m_code = (null == code) ? ConnectorReturnCode.Unknown : code; 
	}
	
	public ConnectorException(ConnectorReturnCode code, String message) {
		super(message);
		m_code = code;
	}

	public ConnectorException(ConnectorReturnCode code, Throwable cause) {
		super(cause);
		m_code = code;
	}

	public ConnectorException(ConnectorReturnCode code, String message, Throwable cause) {
		super(message, cause);
		m_code = code;
	}

	int getCode() {
		return m_code.getCode();
	}
};
