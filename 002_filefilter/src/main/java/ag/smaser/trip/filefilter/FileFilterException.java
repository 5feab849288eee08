package ag.smaser.trip.filefilter;

public class FileFilterException extends Exception {

    private static final long serialVersionUID = 42L;

    private FilterReturnCode m_code;

    /**
     * Creates a new general FileFilter exception
     * @param code Error code (defaults to Unknown if left null)
     */
    public FileFilterException(FilterReturnCode code) {
        super();
        m_code = (null == code ? FilterReturnCode.Unknown : code);
    }

    /**
     * Creates a new general FileFilter exception.
     * @param code Error code
     * @param sMessage Exception message
     */
    public FileFilterException(FilterReturnCode code, String sMessage) {
        super(sMessage);
        m_code = code;
    }

    /**
     * Creates a new general FileFilter exception with the given inner exception.
     * @param code Error code
     * @param e The Exception that causes this exception
     */
    public FileFilterException(FilterReturnCode code, Throwable e) {
        super(e);
        m_code = code;
    }

    /**
     * Creates a new general FileFilter exception with the given inner exception and message.
     * @param code Error code
     * @param sMessage Exception message
     * @param e The Exception that causes this exception
     */
    public FileFilterException(FilterReturnCode code, String sMessage, Throwable e) {
        super(sMessage, e);
        m_code = code;
    }

    /**
     * returns the internal error code.
     * @return Internal error code for this exception
     */
    int getCode() {
        return m_code.getCode();
    }
}
