package ag.smaser.trip.filefilter.tikasrv;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A simple class that implements the InputStream interface but where the data
 * resides in a ByteBuffer (instead of some disk file or such).
 */

public class ByteBufferInputStream extends InputStream
{
	private ByteBuffer m_buf;		// the buffer containing the data
	private Buffer     m_basebuf;	// same buffer, used for positioning
	private int        m_markpos;	// save marking info
	private int        m_marklim;

	ByteBufferInputStream (ByteBuffer buf)
	{
		m_buf = buf;
		m_basebuf= buf;
		m_basebuf.rewind ();
		m_basebuf.position (0);
		m_markpos = -1;
	}

	/**
	 * Let the base class read a single byte
	 */

	public int read () throws IOException
	{
		if (m_buf.remaining() < 1)
			return -1;

		// Do not lose the mark until the position hits the specified limit

		if (m_markpos > 0 && m_basebuf.position()+1 > m_markpos + m_marklim)
			m_markpos = -1;

		return m_buf.get() & 0xFF;
	}

	/**
	 * Returns the number of additional bytes we have available
	 */

	public int available () throws IOException
	{ return m_buf.remaining(); }

	/**
	 * Skip over n bytes in our buffer
	 */

	public long skip (long n) throws IOException
	{
		// convert the long to an int and ensure we don't put "position" beyond "limit"
		int actual = ((int)n <= available()) ? (int)n : available();
		m_basebuf.position ( m_basebuf.position() + actual );
		return actual;
	}

	/**
	 * Let the base class read bytes into a caller-provided byte array
	 */

	public int read (byte b[], int off, int len) throws IOException
	{
		// ensure we don't try to read more bytes than we have left
		int actual = (len <= available()) ? len : available();
		if (actual < 1)
			return -1;

		m_buf.get (b, off, actual);

		// Do not lose the mark until the position hits the specified limit

		if (m_markpos > 0 && m_basebuf.position() > m_markpos + m_marklim)
			m_markpos = -1;

		return actual;
	}

	/**
	 * Let the base class read bytes into a caller-provided byte array
	 */

	public int read (byte b[]) throws IOException
	{
		return read(b, 0, b.length);
	}

	/**
	 * We do support mark(), as all the bytes are held in the ByteBuffer
	 */

	public boolean markSupported ()
	{ return true; }

	/**
	 * Return to a previous read position
	 */

	public synchronized void reset () throws IOException
	{
		if (m_markpos < 0)
			throw new IOException ("Marked position is invalid");

		m_basebuf.position (m_markpos);
	}

	/**
	 *	Save the current read position
	 */

	public synchronized void mark (int readlimit)
	{
		m_marklim = readlimit;
		m_markpos = m_basebuf.position();
	}
}
