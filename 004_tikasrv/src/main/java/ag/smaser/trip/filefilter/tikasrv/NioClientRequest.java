package ag.smaser.trip.filefilter.tikasrv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.tika.io.TikaInputStream;

/**
 * A Tikasrv client request can do any of these:
 * 
 * 1) Get the status of the server
 * 2) Get the text contents of a file sent with a PUT request
 * 3) Get the properties of a file sent with a PUT request
 * 4) Get the text contents and the properties of a file
 * 
 * For all of the requests with a file, the Content-Type header may be provided to indicate the 
 * type of file be analyzed and the file name should be passed in the Content-Disposition header
 * using the same syntax as http file downloads. If Content-Type header is not given
 * the type of document is determined on a best-effort basis by Apache Tika. If the
 * Content-Type is application/octet-stream, it is treated as not given.
 *
 */
class NioClientRequest implements Runnable 
{

	/**
	 * close() sets this to null, so a second call, from the server or from the end of run(), does
	 * nothing.
	 */
	private SocketChannel client;
	private boolean interrupted;
	private final BasicLogger logger;
	private final String id;
	private int maxFileSize;
	

	/**
	 * This counter feeds the REQ#n ids, so the first request is REQ#1.
	 */
	static int LAST_JOB_ID = 0;
	
	
	/**
	 * Create a new instance of the request and configure the channel's socket. This must
	 * be called from the server's main AcceptableKey selector processing thread, not the
	 * task execution thread pool.
	 * @param channel Selected socket channel that should be ready for reading.
	 * @param logger The logger.
	 * @param maxfilesize Largest file size that is kept in memory instead of a temp file.
	 * @throws IOException Construction could not be completed. The object cannot be used.
	 */
	NioClientRequest(SocketChannel channel, BasicLogger logger, int maxfilesize) throws IOException
	{
		this.client = channel;
		this.logger = logger;
		this.maxFileSize = maxfilesize;
		this.interrupted = false;
		
		// No synchronization needed, the constructor is only called from the selector thread
		NioClientRequest.LAST_JOB_ID++;
		this.id = "REQ#" + Integer.toString(NioClientRequest.LAST_JOB_ID);
		
		// Make sure socket is configured for non-blocking I/O
		channel.configureBlocking(false);
		channel.socket().setTcpNoDelay(true);
		
		logger.info(id, "Job submitted");
	}

	/**
	 * If moreHeaders is false, the blank line that ends the header block is appended. Otherwise
	 * the caller must add its own header lines and the final CRLF. Example: (404, "Not found",
	 * "text/plain", 0, false) gives "HTTP/1.1 404 Not found\r\nContent-Type:
	 * text/plain\r\nContent-Length: 0\r\n\r\n".
	 */
	private String formatHeader(int code, String message, String contentType, int contentSize, boolean moreHeaders)
	{
		String h = "HTTP/1.1 " + Integer.toString(code) + " " + message + "\r\nContent-Type: " + contentType + 
							"\r\nContent-Length: " + Integer.toString(contentSize) + "\r\n";
		
		if (!moreHeaders)
			h += "\r\n";
		return h;
	}
	
	private String formatChunkHeader(int compressmode)
	{
		String h = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: ";
		if (compressmode == ChunkedWriter.COMPRESS_GZIP)
			h += "gzip, chunked\r\n";
		else if (compressmode == ChunkedWriter.COMPRESS_DEFLATE)
			h += "deflate, chunked\r\n";
		else
			h += "chunked\r\n";
		
		// This announces the fields written after the zero-size chunk, on success and in the
		// exception path alike.
		h += "Trailer: X-TIKASRV-PROPERTY X-TIKASRV-DONE X-TIKASRV-MESSAGE\r\n";
		
		return h + "\r\n";
				
		
	}

	/**
	 * Server should care if client was interrupted mid-processing since it could abort
	 * the selector query loop
	 * @return true if the request was interrupted
	 */
	boolean wasInterrupted() 
	{
		return this.interrupted;
	}

	
	/**
	 * Server calls this to close the stream explicitly because of an interrupt only since
	 * the request routines normally close it.
	 */
	
	void close()
	{
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				// Ignore
			}
			client = null;
		}
		
	}
	
	
	/**
	 * Run the task of reading the request's body and sending the response.
	 */
	@Override
	public void run() 
	{
		int nState = NioServer.STATE_READ_COMMAND;

		boolean extractText = false;
		boolean extractProperties = false;
		boolean sendContinue = false;
		boolean returnStatus = false;
		String header = null;
		String contentType = null;
		boolean success = false;
		OutputStream filestream = null;
		byte[] block = new byte[32 * 1024];
		int expectedLength = -1;
		String inputFileName = null;
		String extension = null;
		byte[] bodytext = null;
		boolean bDone = false;
		boolean bChunked = false;
		TikaDriver tika = null;
		File tempFile = null;

		logger.info(id, "Started processing job");
		
		// Try to initialize the input and output stream.
		NioInputStream is;
		NioOutputStream os;
		try {
			is = new NioInputStream(client, logger, id);
			os = new NioOutputStream(client, logger, id);
		} catch (Exception ex) {
			logger.error(id, ex);
			if (ex instanceof InterruptedException) {
				interrupted = true;
				logger.warn(id, "Thread was interrupted.");
			} else {
				// At this point, just stop.
				logger.error(id, "Request processing exiting prematurely due to initialization error.");
			}
			return;
		}
		
		do {
			try {
				// We have server stream, read a line of text from the request,
				// the only thing there is to read is the HTTP header.
				switch (nState) {
				
				case NioServer.STATE_READ_COMMAND:
					{
				
						logger.debug(id, "Reading request header");
						String strLine = is.readHttpHeaderLine();
						// "/text+meta" must be tested before "/text", since "PUT /text" is a
						// prefix of it. Matching is by prefix, so whatever follows the path on the
						// request line is ignored.
						logger.debug(id, strLine);
						
						// The operation is chosen by the first line of the request:
						//  1) PUT /text+meta : do text extraction and include property headers in trailer
						//  2) PUT /text : do only text extraction
						//  3) PUT /meta : do only property extraction
						if (strLine.startsWith("PUT /text+meta")) {
							extractProperties = true;
							extractText = true;
							
						} else if (strLine.startsWith("PUT /text")) {
							extractText = true;
							
						} else if (strLine.startsWith("PUT /meta")) {
							extractProperties = true;
							
							// The service status can be queried using GET /status
						} else if (strLine.startsWith("GET /status")) {
							returnStatus = true;
							
						} else {
							// A GET to any path but /status, or any other method, gets 405. A PUT
							// to an unknown path gets 404.
							if (!strLine.startsWith("PUT "))
								header = formatHeader(405, "Invalid method",
										"text/plain", 0, false);
							else
								header = formatHeader(404, "Not found",
										"text/plain", 0, false);

							nState = NioServer.STATE_WRITE_HEADER;
							logger.error(id, header);
							// This break leaves the switch at once, skipping the remaining headers
							// and the body. The error header is written in the next pass.
							break;
						}
						
						// Now read the rest of the header lines
						expectedLength = -1;
						inputFileName = null;
						// The loop ends on the blank line (moving to STATE_READ_DATA) or at end of
						// stream. If the stream ends, nState stays STATE_READ_COMMAND and the 400
						// "No file data" answer below applies.
						while ((nState == NioServer.STATE_READ_COMMAND) && ((strLine = is.readHttpHeaderLine()) != null)) {
							
							if (strLine.length() > 0 && logger.isActive(BasicLogger.LEVEL_DEBUG))
								logger.debug(id, strLine);
							
							if (strLine.length() == 0) {
								nState = NioServer.STATE_READ_DATA;
								
							} else if (strLine.startsWith("Expect:")) {
								if (strLine.substring(7).trim().equalsIgnoreCase("100-continue"))
									// client waits for a 100 Continue before sending the body
									sendContinue = true;
								
							} else if (strLine.startsWith("Content-Length:")) {
								// Header names are matched case-sensitively at the start of the
								// line. A non-numeric length throws NumberFormatException, which
								// the catch below answers with a 500.
								expectedLength = Integer.parseInt(strLine.substring(15).trim());
								
							} else if (strLine.startsWith("Content-Type:")) {
								contentType = strLine.substring(13).trim();
								if (contentType.equals("application/octet-stream"))
									contentType = null;
								
							} else if (strLine.startsWith("Content-Disposition: attachment; filename=")) {
								int idx = strLine.indexOf('=');
								String fn = strLine.substring(idx+1).trim();
								if (fn.startsWith("\"") && fn.endsWith("\""))
									fn = fn.substring(1, fn.length()-1);
								// URLDecoder also turns '+' into a space. Only a dot after the
								// first character yields an extension, so ".profile" leaves
								// extension null and the temp file gets the default ".tmp" suffix.
								inputFileName = URLDecoder.decode(fn, "UTF-8");
								idx = inputFileName.lastIndexOf('.');
								if (idx > 0)
									extension = inputFileName.substring(idx);
								
							} else {
								// Ignore other headers
							}
						}
						
						if (sendContinue) {
							logger.info(id, "Sending 100-Continue as requested by client");
							header = formatHeader(100, "Continue",
									"text/plain", 0, false);
							// This is sent only after every header line has been read, just before
							// the body is expected.
							os.write(header.getBytes());
						}
						
						// Start next state. If returnStatus was set true, we will not do any extractions, only write status.
						if (returnStatus) {
							logger.info(id, "Preparing status response");
							bodytext = "Tika Server is running".getBytes("UTF-8");
							// STATE_WRITE_HEADER writes the header, STATE_WRITE_BODY the status body.
							header = formatHeader(200, "OK",
									"text/plain", bodytext.length, false);
							nState = NioServer.STATE_WRITE_HEADER;
							success = true;
							
						} else if (nState == NioServer.STATE_READ_COMMAND) {
							header = formatHeader(400, "No file data provided for analysis",
									"text/plain", 0, false);
							nState = NioServer.STATE_WRITE_HEADER;
						} else if (inputFileName == null) {
							header = formatHeader(400, "Content disposition (filename) not specified",
									"text/plain", 0, false);
							nState = NioServer.STATE_WRITE_HEADER;
						}
						
						// -1 means no Content-Length arrived. Integer.MAX_VALUE then marks the
						// body as unbounded, and STATE_READ_DATA takes that as "let Tika read the
						// socket stream".
						if (expectedLength == -1) {
							// No usable Content-Length, read until the stream ends
							expectedLength = Integer.MAX_VALUE;
							logger.warn(id, "No Content-Length received as part of request.");
							
						} else if (expectedLength > 0) {
							// Expecting some input data, jump to next state to process it.
							logger.debug(id, "Expecting " + Integer.toString(expectedLength) + " bytes of file data.");

						} else {
							// The requested length is 0, this is technically allowed, but it really doesn't make sense
							// for the API, just return success with no text
							header = formatHeader(200, "OK",
									"text/plain", 0, true);
							header += "X-TIKASRV-DONE: 1\r\nX-TIKASRV-MESSAGE: OK\r\n\r\n";
							success = true;
							nState = NioServer.STATE_WRITE_HEADER;
						}
						
					}
					break;
					
				case NioServer.STATE_READ_DATA:
					{
						// Read body 
						int bufferedsize = 0;
						int bytesread;
						// blocksz is capped by the bytes still missing, so bufferedsize never
						// passes expectedLength and put() cannot overflow a buffer of exactly that
						// size. Example: 70000 bytes arrive as reads of at most 32768, 32768 and
						// 4464.
						int blocksz = block.length < expectedLength ? block.length : expectedLength;
						
						if (expectedLength > 0 && expectedLength < Integer.MAX_VALUE) {
							logger.debug(id, "Reading file data: " + inputFileName);
							ByteBuffer filebuffer;
							// A body of exactly maxFileSize bytes still stays in memory.
							if (expectedLength <= maxFileSize) {
								// For a relatively small number of requests, put the file in memory directly
								// no sense making two passes over it
								logger.debug(id, "Preallocating memory");
								filebuffer = ByteBuffer.allocateDirect(expectedLength);
								filestream = null;
								
							} else {
								logger.debug(id, "File is larger than " + Integer.toString(maxFileSize) + 
										" - using temp file");
								filebuffer = null;
								tempFile = File.createTempFile("tvx", extension);
								filestream= new FileOutputStream(tempFile);
							}
							
							// read input stream
							logger.debug(id, "Entering read loop");
							while (blocksz > 0 && (bytesread = is.read(block, 0, blocksz)) > 0) {
								logger.debug(id, "Read " + Integer.toString(bytesread) + " bytes");
								if (filebuffer != null)
									filebuffer.put(block, 0, bytesread);
								else
									filestream.write(block, 0, bytesread);
								bufferedsize += bytesread;
								blocksz = block.length < expectedLength - bufferedsize ? block.length : expectedLength - bufferedsize;
							}
							
							logger.debug(id, Integer.toString(bufferedsize) + " bytes of file data received");
							if (bufferedsize != expectedLength)
								logger.warn(id, "Expected length " + Integer.toString(expectedLength) + 
										", but received " + Integer.toString(bufferedsize) + " bytes.");
							
							if (filebuffer != null) {
								logger.debug(id, "Initializing TikaDriver with a "
										+ "TikaInputStream wrapping the file data ByteBuffer.");
								// This moves the position back to 0 so Tika starts at the first
								// byte; the limit stays at expectedLength.
								filebuffer.rewind();
								tika = new TikaDriver(inputFileName, 
										TikaInputStream.get(new ByteBufferInputStream(filebuffer)), 
										contentType, logger, id);
								
							} else {
								logger.debug(id, "Initializing TikaDriver with temporary file");
								// The file must be flushed and closed before Tika opens it by
								// path. Nulling filestream keeps the finally block from closing it
								// again.
								filestream.flush();
								filestream.close();
								filestream = null;
								tika = new TikaDriver(inputFileName, tempFile, contentType, logger, id);
							}
							
						} else {
							// When length was provided, the file was received via a buffer. Otherwise
							// we wrap the socket stream in a Tika input stream and let Tika read it as needed.
							logger.debug(id, "Initializing TikaDriver with TikaInputStream wrapping the socket stream");
							// Only the unbounded length reaches this branch, so Tika reads the
							// body straight from the socket until the stream ends.
							tika = new TikaDriver(inputFileName,
									TikaInputStream.get(is), 
									contentType, logger, id);
						}
						
						// Initialize the writer, we could only reliably do this after knowing what kind of
						// output the client was expecting.
						
						logger.info(id, "Parsing the file data using Apache Tika, job ID=" + id);

						// Compressed text is not supported yet, but it is part of the protocol.
						int compressmode = ChunkedWriter.COMPRESS_NONE; // or COMPRESS_GZIP, COMPRESS_DEFLATE
						
						
						// If metadata only was requested, trash the chunk data so it is just throw-away.
						ChunkedWriter chunkw = new ChunkedWriter(os, 8 * 1024, !extractText, 
								logger, id, compressmode);
						// bChunked is set before the chunked header goes out, so any failure from
						// here on ends the response with a trailer, never with a second status
						// line.
						tika.setWriter(chunkw);
						
						// Note that from this point forth, if an error occured, we do not return an error code
						// but just an error message in the trailer
						bChunked = true;
						
						// Write the chunked response header
						os.write(formatChunkHeader(compressmode).getBytes("UTF-8"));
						
						// The Tika driver will do the analysis
						tika.parse(extractText, extractProperties);
						
						// If there was a partial read buffer left in the text case, write it
						if (extractText) {
							logger.debug(id, "Flushing remaining text chunk");
							chunkw.flush();
						}
						
						// Terminate the chunked body, the trailer follows
						logger.debug(id, "Writing chunk terminator");
						// A zero-size chunk ends the body. The trailer lines and a closing blank
						// line must follow it.
						header = "0\r\n";
						os.write(header.getBytes("UTF-8"));

						header = "";

						// Write each property as X-TIKASRV-PROPERTY header key/value pair
						
						if (extractProperties) {
							String[] names = tika.getPropertyNames();
							logger.debug(id, Integer.toString(names.length) + 
									" properties found");
							for (String name : names) {
								// CR and LF inside a value become spaces, since either would end
								// the trailer line early.
								String hdrline = "X-TIKASRV-PROPERTY: " + name + "=" + tika.getProperty(name).replace('\r', ' ').replace('\n', ' ');
								header += hdrline + "\r\n";
								if (logger.isActive(BasicLogger.LEVEL_EXTRADEBUG))
									logger.extraDebug(id, hdrline);
							}
						} else {
							logger.debug(id, "No properties were requested");
						}
						
						// X-TIKASRV-DONE signals the conversion was fully complete.
						success = true;
						// The blank line after the last trailer field ends the whole response.
						header += "X-TIKASRV-DONE: 1\r\nX-TIKASRV-MESSAGE: OK\r\n\r\n";
						
						// Write the trailer and end processing.
						logger.debug(id, "Writing trailer");
						os.write(header.getBytes("UTF-8"));
						
						// Done, jump out of processing altogether
						logger.info(id, "Job response sent");
						nState = NioServer.STATE_DONE;
					}
					break;
					
				case NioServer.STATE_WRITE_HEADER:
					// Response header
					logger.info(id, "Sending response for job");
					// success is false only for the error headers set while reading the command.
					// Those have no body, so the job ends right after the header.
					os.write(header.getBytes("UTF-8"));
					if (!success) {
						nState = NioServer.STATE_DONE;
						logger.warn(id, "Error writing response header");
					} else {
						nState = NioServer.STATE_WRITE_BODY;
						logger.debug(id, "Response header written");
					}
					break;
					
				case NioServer.STATE_WRITE_BODY:
					
					// Response body
					if (returnStatus)
						logger.debug(id, "Sending status response");
					else
						logger.debug(id, "Writing extracted text");
					
					// bodytext is set only for GET /status. For a zero-length PUT it is null, and
					// nothing follows the header.
					if (bodytext != null && bodytext.length > 0) {
						os.write(bodytext);
						if (!returnStatus) 
							logger.debug(id, "Wrote response body (" + Integer.toString(bodytext.length) + " bytes)");
						
					}
					
					nState = NioServer.STATE_DONE;
					break;
				
				case NioServer.STATE_DONE:
					// done
					bDone = true;
					
					break;
					
				}
				
				if (!bDone)
					Thread.sleep(5);
				
			} catch (Throwable x) {
				if (x instanceof InterruptedException) {
					logger.warn(id, "Sender thread was interrupted.");
				} else {
					logger.error(id, x);
				}
				
				try {
					// This collects the message of the exception and of each cause, one per line.
					// A null message shows up as the text "null".
					String trail = "";
					Throwable y = x;
					while (y != null) {
						trail += y.getMessage() + "\r\n";
						y = y.getCause();
					}
					
					// Response body
					if (bChunked) {
						// End the telegram as quickly as possible
						header = "0\r\n";
						header += "X-TIKASRV-DONE: 0\r\n";
						// Trails over 250 characters are cut to 245; a 300-character trail is sent
						// as its first 245.
						if (trail.length() > 250)
							trail = trail.substring(0,  245);
						header += "X-TIKASRV-MESSAGE: Exception " + trail.replace('\r', ' ').replace('\n', ' ') +
								"\r\n\r\n";
						
						os.write(header.getBytes("UTF-8"));
						
					} else {
						// If headers haven't been sent yet, just send and error
						byte[] errbody = trail.getBytes("UTF8");
						
						os.write(formatHeader(500, "Internal Server Error", "text/plain", 
								errbody.length, false).getBytes());
						os.write(errbody);
					}
				}
				
				catch (IOException e) { /* ignore */}
				bDone = true;
			}
			
			finally {
				// clean up streams
				if (tika != null) {
					// This finally runs after every pass of the state loop, not only the last.
					// tika, filestream and tempFile are created and used up within the single
					// STATE_READ_DATA pass, so releasing them here is never early.
					tika.close();
				}
				if (filestream != null) {
					try {
						filestream.close();
					} catch (IOException e) { /* ignore */ }
					filestream = null;
				}
				
				// Remove the temp file so it doesn't use up disk space
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
					tempFile = null;
				}
			}
			
		} while (!bDone);
		
		
		try {
			// Closing the streams only closes their selectors; close() below closes the channel
			// itself.
			os.flush();
			os.close();
			is.close();
		} catch (IOException e) { /* ignore */}
		
		close();
		logger.info(id, "Done processing job");
		
	}

}
