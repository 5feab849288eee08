package ag.smaser.trip.filefilter.tikasrv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * A writer class that just collects all written characters into a buffer,
 * and periodically calls "os.write (buffer)".
 * <p>
 * If we currently have less than the chunk size (at least 1K) of characters
 * in our buffer, we'll continue to wait for more input data.  Note that it is OK
 * if we call os.write() with a buffer that is larger than the chunk size;
 * we will only prevent the flushing of very tiny buffers.
 * <p>
 * Writing goes as follows:<br>
 * &nbsp;&nbsp;* Convert the buffer to UTF-8 (optionally compressed)<br>
 * &nbsp;&nbsp;* Write a single line with the buffer size in bytes (in hexadecimal).<br>
 * &nbsp;&nbsp;* Write the data bytes.<br>
 * &nbsp;&nbsp;* Write a final newline (CR-LF).<br>
 */

public class ChunkedWriter
extends Writer
{
	private OutputStream   m_os;
	private int            m_chunksize;
	private StringBuilder  m_buffer;
	private CharsetEncoder m_enc;
	Deflater               m_zz;
	GZIPOutputStream       m_gz = null;
	ByteArrayOutputStream  m_gzdata;
	byte                   m_bzdata[];
	int                    m_bzlen;
	private boolean        m_silent;

	private BasicLogger    m_logger;
	private String         m_logid;

	private int            m_laps;

	private boolean        m_deflate;

	private boolean        m_gzip;

	/** No server-side compression */
	public final static int COMPRESS_NONE    = 0;

	/** Compress with gzip */
	public final static int COMPRESS_GZIP    = 1;

	/** Compress with deflate */
	public final static int COMPRESS_DEFLATE = 2;

	/**
	 * Constructs a chunked encoding writer for our Tika data
	 */

	ChunkedWriter (OutputStream os, int chunksize, boolean noemit, BasicLogger logger, String id, int compressmode)
	{
		m_os        = os;
		// Sizes below 1K are raised to 1K, e.g. 100 becomes 1024. The buffers below are 32 times
		// this, 32768 for 1024.
		m_chunksize = (chunksize < 1024) ? 1024 : chunksize;
		m_buffer    = new StringBuilder (m_chunksize * 32);
		m_enc       = StandardCharsets.UTF_8.newEncoder();
		m_gzip      = (compressmode == COMPRESS_GZIP);
		// Any mode other than GZIP or DEFLATE writes uncompressed chunks.
		m_deflate   = !m_gzip && (compressmode == COMPRESS_DEFLATE);
		if (m_deflate)
		{
			m_zz      = new Deflater (Deflater.BEST_SPEED);
			m_bzdata  = new byte[m_chunksize * 32];
		}
		if (m_gzip)
			m_gzdata = new ByteArrayOutputStream (m_chunksize * 32);
		m_silent    = noemit;
		m_logger    = logger;
		m_logid     = id;
		m_laps      = 0;
	}

	/**
	 * Release the deflate compressor, if any
	 */

	public void close ()
		throws IOException
	{
		// Does not emit pending data or a terminating zero-length chunk; call flush() first.
		if (m_deflate)
			m_zz.end ();
	}

	/**
	 * Handle a call to flush(), too
	 */

	public void flush ()
		throws IOException
	{
		// Every flush is treated as the final one and finishes a compressed stream, so flush once,
		// after the last write.
		emit (true);
	}

	/**
	 * Callers use this method to write some number of characters from
	 * a buffer into this writer class.  For us that simply means to
	 * append the data to our StringBuilder
	 */

	public void write (char[] cbuf, int off, int len)
		throws IOException
	{
		m_logger.debug (m_logid, "ChunkedWriter.write() called for " + Integer.toString(len) + " extracted characters");
		m_buffer.append (cbuf, off, len);
		// Emit only once a chunk's worth of characters is buffered; a partial last line stays
		// behind.
		if (m_buffer.length() >= m_chunksize)
		{
			emit (false);
			if (++m_laps >= 20)
			{
				System.gc ();
				m_laps = 0;
			}
		}
	}

	/**
	 * Emit all data from our internal buffer using chunked encoding
	 */

	private void emit (boolean last)
		throws IOException
	{
		if (m_deflate)
		{
			emitDeflated (last);
			return;
		}
		else if (m_gzip)
		{
			emitGZipped (last);
			return;
		}
		else
		{
			emitNormal (last);
			return;
		}
	}

	/**
	 * Emit a deflated chunk to our OutputStream
	 *
	 */

	private void emitDeflated (boolean last)
			throws IOException
	{
		if (m_buffer.length() == 0 && !last)
			return;

		try
		{
			// Only whole lines go to the compressor. The text after the last newline is put back
			// into the buffer below, except on the last call.
			String trailer = (last) ? "" : splitAtNewline ();

			// on the last call, repeat until the compressed stream is finished

			do
			{
				// send buffered data to our zip compressor

				if (m_zz.needsInput() && m_buffer.length() > 0)
				{
					// New input is handed over only once the deflater has consumed the previous
					// array. Otherwise the buffer is kept and offered again on the next pass.
					byte[] ba = m_buffer.toString().getBytes ("UTF-8");
					m_zz.setInput (ba);
					m_buffer.setLength (0);
				}

				// if we had a trailer, reset our output buffer to these characters

				if (trailer.length() > 0)
					m_buffer.append (trailer);

				// on the last call, once all data is with the compressor, finish the compressed stream

				if (last && m_buffer.length() == 0)
					m_zz.finish();

				// Output is appended after the m_bzlen bytes held back from earlier calls, so zlen
				// is the total pending. The last call uses FULL_FLUSH to drain everything.
				int zlen  = m_bzlen + m_zz.deflate (m_bzdata, m_bzlen, m_bzdata.length - m_bzlen, (last) ? Deflater.FULL_FLUSH : Deflater.NO_FLUSH);
				if (!m_silent && last)
					m_logger.debug (m_logid, "Last chunk is " + Integer.toString(zlen) + " bytes");
				// A chunk goes out only when it exceeds the chunk size or on the last call. In
				// silent mode compressed output is dropped.
				if (!m_silent && ((last && zlen > 0) || zlen > m_chunksize))
				{
					m_logger.debug (m_logid, "Emitting deflate-chunk with " + Integer.toString(zlen) + " bytes");

					// The chunk header is the byte count in hex plus CRLF, e.g. 4096 bytes gives
					// "1000\r\n".
					String hh = Integer.toHexString (zlen) + "\r\n";
					m_os.write (hh.getBytes ("UTF-8"));
					m_os.write (m_bzdata, 0, zlen);
					m_os.write ("\r\n".getBytes ("UTF-8"));
					zlen = 0;
				}
				else
				if (zlen > 0)
					m_logger.debug (m_logid, "Skipping chunk emission (running silent or not enough data)");

				// keep the compressed bytes not emitted yet for the next chunk

				m_bzlen = (m_silent) ? 0 : zlen;
			}
			while (last && !m_zz.finished());
		}
		catch (Exception x)
		{
			x.printStackTrace();
			throw new IOException (x);
		}
	}

	/**
	 * Emit a gzipped chunk to our OutputStream
	 *
	 */

	private void emitGZipped (boolean last)
			throws IOException
	{
		try
		{
			if (m_gzip && null == m_gz)
				m_gz = new GZIPOutputStream (m_gzdata,m_chunksize * 32, true);

			String trailer = (last) ? "" : splitAtNewline ();

			if (m_buffer.length() > 0)
			{
				byte[] ba = m_buffer.toString().getBytes ("UTF-8");
				m_gz.write (ba, 0, ba.length);
				m_buffer.setLength (0);
			}

			// if we had a trailer, reset our output buffer to these characters

			if (trailer.length() > 0)
				m_buffer.append (trailer);

			if (last)
			{
				m_gz.finish();
				m_gz.flush();
			}

			// m_gzdata accumulates compressed bytes across calls until it exceeds the chunk size.
			int zlen  = m_gzdata.size();
			if (!m_silent && last)
				m_logger.debug (m_logid, "Last chunk is " + Integer.toString(zlen) + " bytes");
			if (!m_silent && ((last && zlen > 0) || zlen > m_chunksize))
			{
				m_logger.debug (m_logid, "Emitting gzip-chunk with " + Integer.toString(zlen) + " bytes");

				String hh = Integer.toHexString (zlen) + "\r\n";
				m_os.write (hh.getBytes ("UTF-8"));
				m_gzdata.writeTo (m_os);
				m_os.write ("\r\n".getBytes ("UTF-8"));
				m_gzdata.reset ();
			}
			else
			if (zlen > 0)
				m_logger.debug (m_logid, "Skipping chunk emission (running silent or not enough data)");
		}
		catch (Exception x)
		{
			x.printStackTrace();
			throw new IOException (x);
		}
	}

	/**
	 * Emit an uncompressed chunk to our OutputStream
	 */


	private void emitNormal (boolean last)
		throws IOException
	{
		// An empty buffer emits nothing, even on the last call.
		if (m_buffer.length() == 0)
			return;

		try
		{
			String trailer = (last) ? "" : splitAtNewline ();

			byte[] ba = m_buffer.toString ().getBytes ("UTF-8");
			m_logger.info (m_logid, "Emitting chunk with " + Integer.toString(ba.length) + " bytes");
			m_buffer.setLength (0);

			// if we had a trailer, reset our output buffer to these characters

			if (trailer.length() > 0)
				m_buffer.append (trailer);

			// only emit actual chunks with non-zero length

			if (!m_silent && ba.length > 0)
			{
				String hh = Integer.toHexString (ba.length) + "\r\n";
				m_os.write (hh.getBytes ("UTF-8"));
				m_os.write (ba, 0, ba.length);
				m_os.write ("\r\n".getBytes ("UTF-8"));
			}
			else
				m_logger.info (m_logid, "Skipping chunk emission (running silent or no data)");
		}
		catch (Exception x)
		{
			x.printStackTrace();
			throw new IOException (x);
		}
		m_logger.info (m_logid, "Emit done");
	}

	/**
	 * Cuts the buffer after its last newline plus any whitespace following it, and returns the
	 * rest. E.g. "ab\n  cd" leaves "ab\n  " and returns "cd". With no newline, or only whitespace
	 * after it, it returns "" and the whole buffer is sent.
	 */
	private String splitAtNewline ()
	{
		String trailer = "";
		int lastnl = m_buffer.lastIndexOf ("\n");

		// if found, only use the characters up to and including the newline.
		// note that if only whitespace followed the newline character, we'll just include
		// the entire buffer

		if (lastnl >= 0)
		{
			while (lastnl + 1 < m_buffer.length() && Character.isWhitespace (m_buffer.charAt(lastnl+1))) lastnl++;
			if (lastnl + 1 >= m_buffer.length())
				lastnl = -1;
		}

		if (lastnl != -1)
		{
			// save any trailing characters
			trailer = m_buffer.substring (lastnl + 1);
			m_buffer.setLength (m_buffer.length() - trailer.length());
		}
		return trailer;
	}
}
