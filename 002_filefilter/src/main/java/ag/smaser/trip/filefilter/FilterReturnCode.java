/*
 * Maps each adapter result or error to a fixed integer code, with 0 for success and failures
 * numbered in the 2000s.
 */
package ag.smaser.trip.filefilter;

/**
 * Return codes for Java adapters.
 *
 */
public enum FilterReturnCode {
    Success(0),
    InvalidArgument(2001),
    InitializationError(2003),
    NotSupported(2006),
    InvalidOutputType(2010),
    CouldNotOpen(2011),
    ConversionError(2020),
    HighlightError(2021),
    /**
     * FileFilterException falls back to this code when its one-argument constructor gets null.
     */
    Unknown(2999);
    
    private final int m_code;
    
    private FilterReturnCode(int code) {
    	m_code = code;
    }
    
    public int getCode() {
    	return m_code;
    }
}
