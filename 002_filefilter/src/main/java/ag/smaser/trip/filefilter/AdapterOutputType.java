package ag.smaser.trip.filefilter;

/**
 * Output type for Java adapters.
 *
 */
public enum AdapterOutputType {
    Original(0),
    Text(1),
    Html(2),
    MultipartMime(3),
    Pdf(4),
    Xml(5);
    
    private final int m_type;
    
    private AdapterOutputType(int type) {
        m_type = type;
    }
    
    /**
     * Returns the integer value of the output type.
     * @return integer value of output type
     */
    public int getOutputType() {
        return m_type;
    }
}
