/*
 * Command-line entry point that reads options, builds a BasicLogger, then runs one of three modes.
 * With -m it lists the media types of the named parser class; otherwise, without -i, it starts an
 * NioServer and waits until it stops; with -i it extracts text from one file via TikaDriver and
 * prints it to stdout. Setup or run failures are logged as fatal, the logger is closed, and the
 * process exits with status 1.
 */
package ag.smaser.trip.filefilter.tikasrv;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * This is the main entry point for our server or standalone
 */

public class Main
{
	private static void usage ()
	{
		System.out.println ("USAGE: tikasrv [OPTIONS]");
		System.out.println ();
		System.out.println ("OPTIONS:");
		System.out.println ("   -p port         TCP port at which to listen");
		System.out.println ("   -l loglevel     Logging level (0-6)");
		System.out.println ("   -f logfile      Log file name (otherwise stdout)");
		System.out.println ("   -w maxworkers   Max number of worker threads to start (default: 10)");
		System.out.println ("   -z maxfilesize  Max size of file to keep in memory (default 20MB)");
		System.out.println ("   -i file         Run interactively w/o HTTP server");
		System.out.println ("   -t contentType  Optional content type (for use with -i)");
		System.out.println ("   -m class        Display supported media types for a specified Tika parser");
		System.out.println ();
		System.out.flush ();
	}

	/**
	 * Parse a size option, accepting general numbers or specifying suffixes
	 * such as KB, MiB or GiB
	 */

	private static int parseSize (String szarg)
	{
		// Reads leading digits as a decimal number, and the rest of the string from the first
		// non-digit must be exactly one suffix, matched case-insensitively. For example, "20MB"
		// gives 20, then "mb" gives 20000000, while "1.5mb" throws because ".5mb" is not a suffix.
		// An empty string returns 0.
		int value = 0;
		for (int i = 0; i < szarg.length(); i++)
		{
			char c = szarg.charAt(i);
			if (Character.isDigit (c))
			{
				value *= 10;
				value += (c - '0');
			}
			else
			{
				String sfx = szarg.substring(i).toLowerCase();
				if      (sfx.equals ("kb"))  value *= 1000;
				else if (sfx.equals ("kib")) value *= 1024;
				else if (sfx.equals ("mb"))  value *= 1000000;
				else if (sfx.equals ("mib")) value *= 1024 * 1024;
				else if (sfx.equals ("gb"))  value *= 1000000000;
				else if (sfx.equals ("gib")) value *= 1024 * 1024 * 1024;
				else
					throw new IllegalArgumentException ("Not a valid size suffix: \"" + sfx + "\"");
				// The suffix has already taken the rest of the string, so scanning stops here.
				break;
			}
		}
		return value;
	}

	public static void main (String[] args)
	{
		int loglevel = BasicLogger.LEVEL_WARN;
		int port     = 9998;
		String logfile = null;
		String infile = null;
		String ct = null;
		String parserClass = null;
		int workers = 10;
		int maxfilesize = 20000000;

		// Each option that takes a value consumes the next argument through ++i. An unknown flag,
		// or a flag given last with no value, prints usage and exits main without starting
		// anything.
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals ("-p") && i + 1 < args.length)
				port = Integer.parseInt (args[++i]);
			else
			if (args[i].equals ("-l") && i + 1 < args.length)
				loglevel = Integer.parseInt (args[++i]);
			else
			if (args[i].equals ("-w") && i + 1 < args.length)
				workers = Integer.parseInt (args[++i]);
			else
			if (args[i].equals ("-z") && i + 1 < args.length)
				maxfilesize = parseSize(args[++i]);
			else
			if (args[i].equals ("-i") && i + 1 < args.length)
				infile = args[++i];
			else
			if (args[i].equals ("-f") && i + 1 < args.length)
				logfile = args[++i];
			else
			if (args[i].equals ("-t") && i + 1 < args.length)
				ct = args[++i];
			else
			if (args[i].equals ("-m") && i + 1 < args.length)
				parserClass = args[++i];
			else
			{
				usage();
				return;
			}
		}

		// Validate & accept arguments

		if (loglevel < BasicLogger.LEVEL_OFF)      loglevel = BasicLogger.LEVEL_OFF;
		else if (loglevel > BasicLogger.LEVEL_EXTRADEBUG ) loglevel = BasicLogger.LEVEL_EXTRADEBUG;
		// A non-positive port falls back to the default. Worker counts below 1 are raised to 1.
		if (port <= 0    ) port     = 9998;
		if (workers < 1  ) workers  = 1;

		// initialize our logger

		BasicLogger logger;
		try
		{
			if (logfile != null)
				logger = new BasicLogger (logfile, loglevel);
			else
				logger = new BasicLogger (loglevel);
		}
		catch (IOException ignore)
		{
			// If the log file cannot be opened, logging is switched off instead of aborting, so
			// later logger calls still have a non-null logger.
			logger = new BasicLogger (BasicLogger.LEVEL_OFF);
		}

		// So, should we simply start our TikaServer or run interactively
		// with just one file?

		if (parserClass != null)
		{
			try
			{
				TikaDriver.showMediaTypes (parserClass);
			}
			catch (Exception x)
			{
				logger.fatal (null, x);
				logger.close ();
				System.exit (1);
			}
		}
		else
		if (infile == null)
		{
			// Now, create the server object and let it do the work

			NioServer srv = null;
			try
			{
				// Setting the size limit after construction means it is in place before start()
				// below.
				srv = new NioServer (logger, port, workers);
				srv.setMaxFileSize (maxfilesize);
			}
			catch (IOException x)
			{
				logger.fatal (null, x);
				logger.fatal (null, "Unable to initialize the HTTP server");
				logger.close ();
				System.exit (1);
			}
			logger.info (null, "Starting the HTTP Server...");
			srv.start ();

			// Loop until the server decides to stop

			do
			{
				// Polls every 500 ms until the server thread ends. An interrupt is only logged and
				// does not end the wait.
				try { Thread.sleep (500); }
				catch (InterruptedException iox) { logger.debug(null, "Caught an InterruptedException"); }
			}
			while (srv.isAlive());
			logger.info (null, "tikasrv is done");
		}
		else
		{
			TikaDriver tika = null;
			try
			{
				tika = new TikaDriver (infile, new FileInputStream (infile), ct, logger, "TIKASRV");
				tika.parse (true, false);
				// Uses the text left by parse(); the catch below reports every exception here as a
				// missing input file.
				System.out.println (tika.getText());
			}
			catch (Exception x)
			{
				logger.fatal (null, x);
				logger.fatal (null, "Unable to find the input file");
				logger.close ();
				System.exit (1);
			}
			finally
			{
				if (tika != null)
					tika.close ();
			}
		}
		// Reached by every mode that did not call System.exit.
		logger.close ();
	}
}
