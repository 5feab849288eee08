/*
 * Reads a conversion's input from a file on disk named by the file name. read opens one stream
 * lazily and keeps it for sequential reads until close, while getInputStream hands out a fresh,
 * independent stream on every call. isLocalFile only checks that the file exists.
 */
package ag.smaser.trip.filefilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File-based conversion.
 *
 */
public class FileConversion extends Conversion {

    private FileInputStream m_stream;
    private File m_file;
    
    public FileConversion(AdapterOutputType outputType, String strFileName, long userdata) {
        super(outputType, strFileName, userdata);
        m_file = new File(strFileName);
        m_stream = null;
    }

    @Override
    public void close() {
        if (null != m_stream) {
            try { m_stream.close(); } catch (IOException e) { /* ignore */ }
            // Clearing the field lets a later read reopen the file from its start.
            m_stream = null;
        }
    }

    @Override
    public boolean isLocalFile() {
        return m_file.exists();
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws Exception {
        if (null == m_stream) {
            m_stream = new FileInputStream(m_file);
        }
        
        return m_stream.read(buffer, offset, length);
    }

    @Override
    public InputStream getInputStream() throws Exception {
        return new FileInputStream(m_file);
    }
    
}
