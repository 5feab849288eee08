/*
 * Routes closing, the local-file check and reading to native methods, passing each the user data
 * value held by the base class. getInputStream drains the native reader once into memory and
 * caches the bytes, so later calls return new streams over the same array without reading again.
 */
package ag.smaser.trip.filefilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Conversion whose input is read through native code.
 *
 */
public class NativeConversion extends Conversion  {

    /**
     * Null until the first getInputStream call fills it.
     */
    private byte[] m_cache = null;
    
    public NativeConversion(AdapterOutputType outputType, String strFileName, long userdata) {
        super(outputType, strFileName, userdata);
    }

    @Override
    public void close() {
    	close(getUserData());
    }

    @Override
    public boolean isLocalFile() {
    	return isLocalFile(getUserData());
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws Exception {
    	return read(buffer, offset, length, getUserData());
    }
    
    @Override
    public InputStream getInputStream() throws Exception {
    	if (null == m_cache) {
    		// read stream
    		byte[] buffer = new byte[1024];
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		
    		int nRead = 0;
    		// Stops at the first result of zero or less; e.g. 2500 bytes arrive as 1024, 1024 and
    		// 452 before it ends.
    		while((nRead = read(buffer, 0, 1024, getUserData())) > 0) {
    			out.write(buffer, 0, nRead);
    		}
    		
    		// cache
    		m_cache = out.toByteArray();
    	}
    	
    	// return byte array
    	return new ByteArrayInputStream(m_cache);
    }

    private native void close(long userdata);
    
    private native boolean isLocalFile(long userdata);
    
    private native int read(byte[] buffer, int offset, int length, long userdata) throws Exception;
	
}
