package ag.smaser.trip.filefilter;

import java.io.InputStream;

public abstract class Conversion {
    
    private String m_strFilename = "";
    private AdapterOutputType m_outputType = AdapterOutputType.Original;
    private long m_userdata = 0;

    protected Conversion(AdapterOutputType outputType, String strFileName, long userdata) {
        m_outputType = outputType;
        m_strFilename = strFileName;
        m_userdata = userdata;
    }
    
    /**
     * Close the file.
     */
    public void close() {
        // by default, do nothing
    }
    
    /**
     * Returns the conversion's filename.
     * @return file path / name
     */
    public String getFileName() {
        return m_strFilename;
    }
    
    /**
     * Returns the conversion's output type.
     * @return output type
     */
    public AdapterOutputType getOutputType() {
        return m_outputType;        
    }
    
    /**
     * Returns the conversion's user data.
     * @return user data
     */
    public long getUserData() {
        return m_userdata;
    }

    /**
     * Returns true if the conversion originates from an actual file.
     * @return true if a local file
     */
    public abstract boolean isLocalFile();
    
    /**
     * Read a block of data from the file.
     * @param buffer the target buffer to copy data to
     * @param offset offset in given buffer for writing
     * @param length number of bytes to read
     * @return the number of bytes copied to the given buffer, or -1 if EOF
     * @throws Exception upon error
     */
    public abstract int read(byte[] buffer, int offset, int length) throws Exception;

    /**
     * Returns an InputStream to be used by the adapter.
     * @return InputStream to be created / initialized
     * @throws Exception upon error
     */
    public abstract InputStream getInputStream() throws Exception;
    
}
