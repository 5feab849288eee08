package ag.smaser.trip.filefilter.tikasrv;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Main TCP/IP service loop and logic
 * 
 * Socket channel based NIO server implementation. Main thread listens for connections and hands off processing to a pool of spawned executor threads.
 * 
 */
public class NioServer extends Thread {
    
    /** Listening socket */
    private ServerSocketChannel channel;
    SelectionKey socketServerSelectionKey;
    
    /** Selector used for getting notices  */
    private Selector selector;
    
    /** Logger used for service messages */
    private final BasicLogger logger;
    
    /** Thread Pool used for workers */
    private final ExecutorService threadPool;
    
    /** Maximum Byte size we will accept in the request for TIKA processing */
    private int maxFileSize= 20000000;
    
    /** Tag that identifies log messages from the listener thread */
    private String logid = "LISTENER";
    
    
    // Connection states
    static final int STATE_ACCEPT = 0;
	static final int STATE_READ_COMMAND = 1;
	static final int STATE_READ_DATA = 2;
	static final int STATE_WRITE_HEADER = 3;
	static final int STATE_WRITE_BODY = 4;	
	static final int STATE_DONE = 99;
	
    
    /** Constructor for NIO service
     * 
     * @param logger Logger implementation to receive all messages from the server
     * @param port TCP/IP port to accept connections on
     * @param maxworkers size of the Executor thread pool. This will create that many processing threads
     * @throws IOException
     */
    NioServer(BasicLogger logger, int port, int maxworkers) throws IOException {
        this.logger= logger;
        

        channel= ServerSocketChannel.open();
        // Binding to localhost accepts connections only from the local host.
        channel.bind(new InetSocketAddress("localhost", port));
        // A channel must be non-blocking before it is registered with a selector. Otherwise
        // register throws.
        channel.configureBlocking(false);
        selector= Selector.open();
        socketServerSelectionKey= channel.register(selector, SelectionKey.OP_ACCEPT);
        
        // With a fixed pool, connections beyond maxworkers wait in the pool's queue until a worker
        // is free.
        threadPool= Executors.newFixedThreadPool(maxworkers);

        logger.info(logid, "SimpleServer initialized with a pool of " 
                + Integer.toString(maxworkers) + " worker threads.");
        
    }
    
    // Clean up resources and stop the listener.
    void close() throws InterruptedException {
        
        logger.info(logid, "NIOServer clearing away used system resources");
        
        // Nulling both fields afterwards makes a repeated close skip this block.
        if (null != selector && null != channel) {
            try {
                logger.debug(logid, "Closing listener socket");
                selector.close();
                channel.close();
            } catch (IOException ignore) { logger.warn(logid, ignore); }
            selector= null;
            channel= null;
        }
        // Interrupts running workers and discards requests that are still queued.
        threadPool.shutdownNow();
    }
    
    
    /** Sets the maximum file size we will digest
     * 
     * @param sz Size in bytes
     */
    void setMaxFileSize(int sz) { maxFileSize= sz; }
    
    // Main service loop
    @Override
    public void run() {
    	
    	try {
            
            while (true) {
            	
            	// Waits at most 5 ms. A zero count means no channel is ready, so the loop polls
            	// again.
            	if (0 == selector.select( 5 )) continue;
            
                Set<SelectionKey> selectedKeys = selector.selectedKeys();

                Iterator<SelectionKey> iterator = selectedKeys.iterator();
                while (iterator.hasNext()) {
                    SelectionKey key = iterator.next();

                    if (key.isAcceptable()) {
                        
                        ServerSocketChannel listener= (ServerSocketChannel)(key.channel());
                        
                        // setup the processor for a connection that we just established.
                        SocketChannel client= listener.accept();
                        // maxFileSize is read when each connection is accepted, so setMaxFileSize
                        // only affects connections accepted afterwards.
                        NioClientRequest r= new NioClientRequest( client, logger, maxFileSize);
                        threadPool.execute(r);
                    }

                    // The selector never clears its selected-key set by itself, so every handled
                    // key must be removed here. Otherwise it would be reported again on the next
                    // pass.
                    iterator.remove();
                }
            }
    	} catch (Exception x) {
    	    logger.fatal(logid, x);
    	    try {
                // Any exception ends the listener, so resources are released before the thread
                // returns.
                close();
    	    } catch (Exception ignore) {}
            logger.info(logid, "NioServer listener thread exiting.");
            return;
     	}
    }
    
    
}
