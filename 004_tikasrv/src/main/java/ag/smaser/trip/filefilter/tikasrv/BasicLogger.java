/*
 * Writes timestamped log lines, filtered by level, to stdout or to a named file through a buffered
 * writer. Each message call clamps its level, compares it with the configured threshold, and
 * writes "[date LABEL] id: msg" while holding the logger's lock. The exception overloads turn the
 * stack trace into text and send it down the same path. Lines are flushed as they are written only
 * when the threshold is INFO or higher; otherwise close() must run to push out buffered output.
 */
package ag.smaser.trip.filefilter.tikasrv;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Very simple class for logging
 */

class BasicLogger
{
	/**
	 * The level values are ordered so that a message prints when its level is at or below the
	 * threshold; for example, a WARN (3) threshold prints FATAL, ERROR and WARN.
	 */
	static int LEVEL_OFF       = 0;
	static int LEVEL_FATAL     = 1;
	static int LEVEL_ERROR     = 2;
	static int LEVEL_WARN      = 3;
	static int LEVEL_INFO      = 4;
	static int LEVEL_DEBUG     = 5;
	static int LEVEL_EXTRADEBUG= 6;

	private int m_level       = LEVEL_OFF;
	private Writer m_writer   = null;
	/**
	 * SimpleDateFormat keeps internal state, so it is only used inside logPrint's synchronized
	 * block.
	 */
	private SimpleDateFormat m_sdf;

	/**
	 * Construct logger for writing to stdout
	 */

	BasicLogger (int level)
	{
		m_level = level;
		m_writer = new BufferedWriter  (new OutputStreamWriter (System.out));
		m_sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Construct logger with a named output file
	 */

	BasicLogger (String filename, int level)
			throws IOException
	{
		m_level = level;
		m_writer = new BufferedWriter  (new OutputStreamWriter (new FileOutputStream (filename)));
		m_sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Tell the logger to close its output file
	 */

	void close ()
	{
		// Flushing comes before closing, and failures from either call are swallowed.
		if (null != m_writer)
		{
			try   { m_writer.flush(); }
			catch (IOException ignore) {}

			try {m_writer.close(); }
			catch (IOException ignore) {}
		}
	}

	/**
	 * Print a log message to our output file
	 */

	void logPrint (int level, String id, String msg)
	{
		// The array index equals the level value, and the WARN and INFO labels are padded to five
		// characters.
		String label[] = { "", "FATAL", "ERROR", " WARN", " INFO", "DEBUG", "EXTRA" };

		// Clamps the level, so 9 becomes 6 (EXTRA) and -1 becomes 0.
		int nlevel = (level < LEVEL_OFF) ? LEVEL_OFF : (level > LEVEL_EXTRADEBUG) ? LEVEL_EXTRADEBUG : level;
		try
		{
			if (nlevel <= m_level)
				synchronized (this)
				{
					Date now = new Date();
					m_writer.write ("[" + m_sdf.format (now) + " " + label[nlevel] + "] ");
					if (null != id && id.length() > 0)
					{
						m_writer.write (id);
						m_writer.write (": ");
					}
					m_writer.write (msg);
					// A message that already ends in a newline, such as a stack trace, gets no
					// extra blank line.
					if (!msg.endsWith ("\n")) m_writer.write ("\n");
					if (m_level >= LEVEL_INFO) m_writer.flush ();
				}
		}
		catch (IOException ignore) {}
	}

	/**
	 * Print the details of an exception to our output file
	 */

	void logPrint (int level, String id, Throwable x)
	{
		StringWriter sw = new StringWriter ();
		PrintWriter pw  = new PrintWriter (sw);
		// The whole trace is logged as a single message.
		x.printStackTrace (pw);
		logPrint (level, id, sw.getBuffer().toString());
	}

	/**
	 * Returns true if the passed level is supported by our debug level.
	 */

	boolean isActive (int level)
	{
		int nlevel = (level < LEVEL_OFF) ? LEVEL_OFF : (level > LEVEL_DEBUG) ? LEVEL_DEBUG : level;
		return nlevel <= m_level;
	}

	//---- helper methods...

	void fatal (String id, Throwable x)     { logPrint (LEVEL_FATAL, id, x);     }
	void error (String id, Throwable x)     { logPrint (LEVEL_ERROR, id, x); }
	void warn  (String id, Throwable x)     { logPrint (LEVEL_WARN, id, x);  }

	void fatal    (String id, String msg)	{ logPrint (LEVEL_FATAL, id, msg);  }
	void error    (String id, String msg)	{ logPrint (LEVEL_ERROR, id, msg);  }
	void warn     (String id, String msg)	{ logPrint (LEVEL_WARN , id, msg);  }
	void info     (String id, String msg)	{ logPrint (LEVEL_INFO , id, msg);  }
	void debug    (String id, String msg)	{ logPrint (LEVEL_DEBUG, id, msg);  }
	void extraDebug  (String id, String msg)	{ logPrint (LEVEL_EXTRADEBUG, id, msg);  }
}
