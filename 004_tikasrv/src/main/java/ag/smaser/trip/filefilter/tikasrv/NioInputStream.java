package ag.smaser.trip.filefilter.tikasrv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * This is an input stream that allows blocking read access but wraps a 
 * non-blocking socket. The selector is called with a modest polling loop to
 * emulate a blocking read call.
 * 
 * If a read is waiting longer than 30 seconds it will throw an exception
 * and the thread will end.
 *
 */
public class NioInputStream extends InputStream
{

	private final SocketChannel channel;
	private final ByteBuffer buffer;
	private final Selector selector;
	private final SelectionKey key;
	private final String id;
	private boolean moreData;
	private final BasicLogger logger;
	private boolean isReadyForRead;
	/**
	 * readNextBlock adds 5 per idle round of about 5 ms, so 30000 is roughly 30 seconds without
	 * data.
	 */
	private final int timeout = 30000; // in miliseconds
	
	
	
	NioInputStream(SocketChannel channel, BasicLogger logger, String id) throws IOException
	{
		this.logger = logger;
		this.channel = channel;
		this.buffer = ByteBuffer.allocateDirect(32 * 1024);
		selector = Selector.open();
		this.id = id;
		key = channel.register(selector, SelectionKey.OP_READ);
		moreData = true;
		isReadyForRead = false;
		
		// Empty the read buffer by setting position and limit to 0
		Buffer basebuf = this.buffer;
		// allocateDirect leaves the limit at capacity. Zeroing it makes the first read see an
		// empty buffer and fetch from the socket instead of returning 32 KB of zeros.
		basebuf.position(0);
		basebuf.limit(0);
	}
	
	
	/**
	 * Read the next line from the HTTP stream.
	 * The code is inefficient because there is a lot of byte array copying going on.
	 */
	public String readHttpHeaderLine() throws IOException
	{
		logger.extraDebug(id, "NioInputStream.readHttpHeaderLine()");
		if (!moreData)
			return null;
		

		// Lines end at LF; the byte before the LF (normally CR) is dropped.
		
		boolean isAtEol = false;
		// For example, "Host: x\r\n" yields "Host: x", while a bare "\r\n" yields "", which marks
		// the end of the headers. Bytes after the LF stay buffered for the next call or for
		// read().
		ByteArrayOutputStream line = new ByteArrayOutputStream(1024);
		do {
			// stop reading if there are no more bytes, but return partial lines
			if (buffer.remaining() < 1 && (readNextBlock(timeout) < 1)) {
				if (line.size() == 0)
					return null;
				else
					// the stream ended, return the partial line.
					return line.toString("ISO-8859-1");
			}
			
			int bprev = -1;
			while (!isAtEol && buffer.remaining() > 0) {
				
			
				int b = buffer.get();
				if (b == 10) {
					isAtEol = true;
				} else if (bprev != -1)
					line.write(bprev);
				bprev = b;
				
				// At the end of the buffer, the held-back byte is written, because no LF follows
				// it in this block.
				if (!isAtEol && buffer.remaining() == 0)
					line.write(b);
			}

			// read more blocks until the end of line is found
		} while (!isAtEol);
		
		return line.toString("ISO-8859-1");
		
	}
	
	
	/**
	 * Read a single byte. It is inefficient to do this but has to be handled gracefully.
	 */
	@Override
	public int read() throws IOException
	{
		logger.extraDebug(id, "NioInputStream.read()");
		if (!moreData)
			return -1;

		// if buffer is depleted, ask for the next block
		if (buffer.remaining() < 1 && (readNextBlock(timeout) < 1))
			return -1;
		
		// Masking maps the signed byte to 0..255, so -1 only ever means end of stream.
		return buffer.get() & 0xFF;
		
	}
	
	/**
	 * Read data from the HTTP stream into the given array. At most the bytes
	 * currently in the read buffer are returned.
	 * readHttpHeaderLine should not be used during this.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException 
	{
		logger.extraDebug(id, "NioInputStream.read(byte[],int,int)");
		// if buffer is depleted, ask for the next one
		if (buffer.remaining() < 1 && (readNextBlock(timeout) < 1))
			return -1;
		
		// This returns at most what is already buffered, so callers must loop until they have all
		// they need.
		int bytesToCopy = len < buffer.remaining() ? len : buffer.remaining();
		
		buffer.get(b, off, bytesToCopy);
		
		logger.extraDebug(id, "NioInputStream.read(byte[],int,int) ->" + Integer.toString(bytesToCopy));
		return bytesToCopy;
		
	}
	
	/** 
	 * Simple method to read the next block into the read buffer. We only have a single read buffer
	 * (no readahead), so wait for the read to return before returning to the caller.
	 * 
	 * The return is the number of bytes read. An IOException is thrown if the operation timed out
	 * or the connection was closed.
	 */
	private int readNextBlock(int timeout) throws IOException
	{
		// This returns only a positive count. End of stream and timeout both clear moreData and
		// throw.
		logger.extraDebug(id, "NioInputStream.readNextBlock()");
		int bytesRead;
		int idling = 0;
		Buffer basebuf = buffer;
		
		// Any unread part of the buffer is discarded, the buffer is refilled from the start
				
		while (idling <= timeout) {
			
			SocketChannel ch = this.select();
			if (ch == null)
				idling += 5;
			else {
				logger.extraDebug(id, "reading data from socket channel");
				// clear() discards unread bytes, so this is called only once the buffer is empty.
				basebuf.clear();
				bytesRead = ch.read(buffer);
				
				// The end of the stream was reached, interpret this as an aborted file
				if (bytesRead == -1) {
					logger.warn(id, "NioInputStream.readNextBlock() -> -1 returned from channel read");
					moreData = false;
				}
				
				if (bytesRead > 0) {
					logger.extraDebug(id, "NioInputStream.readNextBlock() -> " + Integer.toString(bytesRead));
	
					// do this so we know when buffer has been depleted
					basebuf.flip();
					return bytesRead;
				} else if (bytesRead < 0) {
					// see above
					throw new IOException("Connection reset by peer");
					
				} else {
					// no data was read, sleep briefly and select again
					logger.debug(id, "NioInputStream.readNextBlock() -> no bytes read (delay in transmission?)");
					idling += 5;
					try {
						Thread.sleep(5);
					} catch (InterruptedException x) {
						throw new IOException("Thread I/O sleep interrupted", x);
					}
				}
			}
		}
		
		moreData = false;
		throw new IOException("Timeout waiting for readable socket");
	}

	/**
	 * Returns the channel once it has been selected as readable, or null if no key was selected.
	 * @throws IOException 
	 */
	private SocketChannel select() throws IOException
	{
		// If the socket is ready to read, don't poll it anymore.
		if (this.isReadyForRead)
			return channel;
		else {
			// selectNow() does not block. Five tries with 1 ms pauses give about 5 ms before null
			// is returned.
			int i = 0;
			for (i = 0;i < 6;i++) {
				if (i == 5)
					return null;
				if (selector.selectNow() != 0)  // select returns number of keys that were selected
					break;
				try {
					Thread.sleep(1);
				} catch (InterruptedException x) {
					throw new IOException("Thread I/O sleep interrupted", x);
				}
			}
			
			Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
			if (keys.hasNext()) {
				SelectionKey key = keys.next();
				logger.extraDebug(id, "NioInputStream.select() -> Socket channel is available for reading");
				// Readiness is recorded once and never reset. From then on, empty reads are
				// counted as idle time in readNextBlock.
				isReadyForRead = true;
				return (SocketChannel) key.channel();
			}
		}
		
		return null;
	}

	/**
	 * Release the selector
	 */
	@Override
	public void close() throws IOException
	{
		// Closing the selector cancels this stream's key; the channel stays open.
		selector.close();
	}
}
