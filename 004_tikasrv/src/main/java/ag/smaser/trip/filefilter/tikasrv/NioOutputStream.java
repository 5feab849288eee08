package ag.smaser.trip.filefilter.tikasrv;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * This is an output stream that allows blocking write access but wraps a 
 * non-blocking socket. The selector is called with a modest polling loop to
 * emulate a blocking write call.
 * 
 *
 */
public class NioOutputStream extends OutputStream
{

	private final SocketChannel channel;
	private final ByteBuffer buffer;
	private final Selector selector;
	private final SelectionKey key;
	private boolean isReadyForWrite;
	private final String id;
	private final BasicLogger logger;
	
	
	
	NioOutputStream(SocketChannel channel, BasicLogger logger, String id) throws IOException
	{
		this.id = id;
		this.logger = logger;
		this.channel = channel;
		buffer = ByteBuffer.allocateDirect(32 * 1024);
		selector = Selector.open();
		key = channel.register(selector, SelectionKey.OP_WRITE);
		isReadyForWrite = false;
	}
	
	/**
	 * Write the buffer to the channel, waiting up to 30 seconds for write access.
	 * @throws IOException 
	 */
	private void write() throws IOException
	{
		// This sends the buffer from position to limit, so callers must fill and flip it first.
		// idling is reset after each write, so the 30 second limit applies to one stretch without
		// write access.
		logger.extraDebug(id, "NioOutputStream.write(" + Integer.toString(buffer.limit()) + ")");
		int idling = 0;
		while (idling <= 30000 && buffer.remaining() > 0) {
			SocketChannel ch = this.select();
			if (ch == null)
				idling += 5;
			else {
				idling = 0;
				channel.write(buffer);
			}
		}		
		
		if (idling > 30000)
			throw new IOException("Timeout while waiting for write access to socket");
	}
	
	
	/**
	 * Write a single byte. It is inefficient to do this but has to be handled gracefully.
	 */
	@Override
	public void write(int b) throws IOException
	{
		logger.extraDebug(id, "NioOutputStream.write(int)");
		
		// Don't need to write compacted since all we're doing is writing
		Buffer basebuf = buffer;
		// Each write refills the buffer from the start; write() has already sent all of the
		// previous content.
		basebuf.clear();
		buffer.put((byte) b);
		basebuf.flip();
		write();
	}
	
	/**
	 * Write a byte array.
	 *
	 */
	@Override
	public void write(byte[] b) throws IOException 
	{
		logger.extraDebug(id, "NioOutputStream.write(byte[" + Integer.toString(b.length) + "])");
		
		// We may have to split up this byte array if it exceeds the buffer size
		Buffer basebuf = buffer;
		int offset = 0;
		while (offset < b.length) {
			
			// Arrays larger than the 32 KB buffer go out in pieces; 70000 bytes are sent as 32768,
			// 32768 and 4464. Each piece is fully written before the buffer is reused.
			int chunk = b.length - offset;
			if (chunk > buffer.capacity())
				chunk = buffer.capacity();
			
			basebuf.clear();
			buffer.put(b, offset, chunk);
			basebuf.flip();
			
			write();
			offset += chunk;
		}
	}
	/**
	 * Write a byte array.
	 * @throws IOException 
	 *
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException 
	{
		logger.extraDebug(id, "NioOutputStream.write(byte[" + Integer.toString(b.length) + 
				"]," + Integer.toString(off) + "," + Integer.toString(len) + ")");
		
		// We may have to split up this byte array if it exceeds the buffer size
		Buffer basebuf = buffer;
		int offset = off;
		// end is exclusive: off 10 and len 5 send b[10] through b[14].
		int end = off + len;
		while (offset < end) {
			
			int chunk = end - offset;
			if (chunk > buffer.capacity())
				chunk = buffer.capacity();
			
			basebuf.clear();
			buffer.put(b, offset, chunk);
			basebuf.flip();
			
			write();
			offset += chunk;
		}
		
	}
	

	/**
	 * Returns the channel once it has been selected as writable, or null if no key was selected.
	 * @throws IOException 
	 */
	private SocketChannel select() throws IOException
	{
		// If the socket is ready to write, don't poll it anymore.
		if (this.isReadyForWrite)
			return channel;
		else {
			int i = 0;
			for (i = 0;i < 6;i++) {
				if (i == 5)
					return null;
				// Unlike the input side, select() blocks until the channel is writable, so null is
				// returned only after five selects that return 0.
				if (selector.select() != 0)  // select returns number of keys that were selected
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
				logger.extraDebug(id, "NioOutputStream.select() -> Socket channel is available for writing");
				// Readiness is recorded once and never reset; later writes go straight to the
				// channel.
				isReadyForWrite = true;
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
