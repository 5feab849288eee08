/*
 * Abstract base for import connectors. Subclasses open an opaque connection with connect, walk
 * items with firstItem and nextItem, decide each item's ChangeType with checkItem, load it with
 * loadItem and close with disconnect. The base class keeps per-instance state: the last error code
 * and text, a text encoding that defaults to UTF-8, and a string property map. Errors and debug
 * messages go to a native log callback only while the static m_bInitialized flag is true.
 */
package ag.smaser.trip.cfw;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;

public abstract class ImportConnector {

	private ConnectorReturnCode m_eErrorCode = ConnectorReturnCode.Success; 
	private String m_strErrorText = "";
	private Charset m_enc = null;
	private HashMap<String, String> m_properties = new HashMap<String, String>();
	private long m_nNativeInfo = 0;

	/**
	 * Static, so one flag gates logging for every connector instance.
	 */
	private static boolean m_bInitialized = false;

	protected ImportConnector() {
		try {
			// Any failure is swallowed so construction never throws; in that case m_enc stays
			// null.
			setTextEncoding("UTF-8");
		} catch (Exception e) {
		}
	}

	/**
	 * The default only resets the error state to Success and returns its code 0.
	 */
	public int initializeConnector() throws ConnectorException {
		setError(ConnectorReturnCode.Success, "");
		return m_eErrorCode.getCode();
	}
	
	public int uninitializeConnector() throws ConnectorException {
		setError(ConnectorReturnCode.Success, "");
		return m_eErrorCode.getCode();
	}

	/**
	 * The returned object is passed unchanged to every other per-connection method.
	 */
	public abstract Object connect(boolean interactive) throws ConnectorException;
	public abstract void disconnect(Object connection);

	public abstract ImportItem firstItem(Object connection);
	public abstract ImportItem nextItem(Object connection);

	public abstract ChangeType checkItem(Object connection, ImportItem item) throws ConnectorException;
	public abstract int loadItem(Object connection, ImportItem item);

	public final int getLastConnectorErrorCode() {
		return m_eErrorCode.getCode();
	}

	public final String getLastConnectorError() {
		return m_strErrorText;
	}
	
	/**
	 * On a bad name the error state is recorded and an exception thrown, while m_enc keeps its
	 * previous value.
	 */
	public final void setTextEncoding(String encodingName) throws ConnectorException {
		try {
			m_enc = Charset.forName(encodingName);
		} catch (IllegalCharsetNameException e) {
			setError(ConnectorReturnCode.InvalidArgument, e.toString());
			throw new ConnectorException(ConnectorReturnCode.InvalidArgument, "Unable to assign text encoding (illegal).", e);
		} catch (UnsupportedCharsetException e) {
			setError(ConnectorReturnCode.InvalidArgument, e.toString());
			throw new ConnectorException(ConnectorReturnCode.InvalidArgument, "Unable to assign text encoding (unsupported).", e);
		} catch (Exception e) {
			setError(ConnectorReturnCode.Unknown, e.toString());
			throw new ConnectorException(ConnectorReturnCode.InvalidArgument, "Unable to assign text encoding.", e);
		}
	}

	public final Charset getTextEncoding() {
		return m_enc;
	}
	
	/**
	 * Clears the error state first, so it returns 0 unless put throws, in which case it returns
	 * Unknown's 2999.
	 */
	public final int setConnectorProperty(String name, String value) {
		setError(ConnectorReturnCode.Success, "");
		try {
			m_properties.put(name, value);
		} catch (Exception e) {
			setError(ConnectorReturnCode.Unknown, e.toString());
		}
		return m_eErrorCode.getCode();
	}
	
	public boolean hasConnectorProperty(String name) {
		return m_properties.containsKey(name);
	}

	/**
	 * Returns null both for an absent name and for a name stored with a null value.
	 */
	public String getConnectorProperty(String name) {

		if (hasConnectorProperty(name)) {
			return m_properties.get(name);
		}
		
		return null;
	}
	
	public final void logDebug(String message) {
		if (!m_bInitialized)
			return;
		
		// severity 5 is used for debug output
		if (message.length() >= 65535) {
			// Messages of 65535 characters or more are cut to 65534; for example, a
			// 70000-character message logs only its first 65534 characters.
			logCallback(5, 0, message.substring(0, 65534), m_nNativeInfo);
		} else {
			logCallback(5, 0, message, m_nNativeInfo);
		}
	}
	
	private final native void logCallback(int severity, int code, String text, long nativeInfo);
	
	/**
	 * Logs only when text is non-empty, so resetting with Success and "" never produces a log
	 * call.
	 */
	public final void setError(ConnectorReturnCode code, String text) {
		m_eErrorCode = code;
		m_strErrorText = text;
		// severity 2 is used for errors
		if( m_bInitialized && (text.length() > 0) )
			logCallback(2, code.getCode(), text, m_nNativeInfo);
	}
	
	/**
	 * Records the error before throwing, so getLastConnectorError matches the thrown exception.
	 */
	public final void throwError(ConnectorReturnCode code, String s) throws ConnectorException {
		setError(code, s);
		throw new ConnectorException(code, s);
	}
	
	public final void throwError(ConnectorReturnCode code, String s, Throwable e) throws ConnectorException {
		setError(code, s);
		throw new ConnectorException(code, s, e);
	}

}
