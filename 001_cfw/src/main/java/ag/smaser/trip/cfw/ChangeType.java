/*
 * Kinds of change an item can have, each with a fixed numeric code.
 */
package ag.smaser.trip.cfw;

public enum ChangeType {
	None(-1),
	Updated(0),
	Deleted(1),
	Renamed(2);
	
	private final int m_code; 
	
	private ChangeType(int code) {
		m_code = code;
	}
	
	public int getCode() {
		return m_code;
	}

}
