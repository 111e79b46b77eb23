/*
 * Listens on a TCP port in its own thread and hands accepted sockets to a fixed pool of
 * RequestProcessor tasks. It shares the driver, an active-connection counter and the timestamp
 * offsets with those tasks. The pool size doubles as the connection limit. quit sets the volatile
 * stop flag and closes the socket, after which run drains the pool.
 */
package drivers.siaserver;

import com.raldabex.raldabex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class SiaServer extends Thread
{
	private Driver driver;
    private ServerSocket server;
    private volatile boolean stop=false;
    private ExecutorService threadPool;
    private int maxConnections;
    private AtomicInteger activeConnections = new AtomicInteger(0);
    private int tstampdelayoffset;
    private int tstampadvanceoffset;

    SiaServer(Driver driver, int port, int threads, int timestampdelayoffset, int timestampadvanceoffset) throws Exception
	{
        this.driver = driver;
	    server = new ServerSocket(port);
        maxConnections = threads;
        tstampdelayoffset = timestampdelayoffset;
        tstampadvanceoffset = timestampadvanceoffset;
        threadPool = Executors.newFixedThreadPool(threads);
	}
	
	@Override
	public void run()
	{
        raldabex.messageLog(driver.getName()+" - server accepting connections on port: "+server.getLocalPort());
		while (!stop)
		{
		  try
		  {
            // The two-second accept timeout throws SocketTimeoutException, an IOException
            // swallowed below, so the loop rechecks stop at least that often.
            server.setSoTimeout(2000); //To allow STOP check
            Socket request = server.accept(); 
            request.setSoTimeout(30000); //30 seconds to receive command
            int current = activeConnections.get();
            // Compares the shared counter, which this loop only reads, against the pool size;
            // above the limit the socket is closed at once instead of being queued.
            if (current < maxConnections) {
                threadPool.submit(new RequestProcessor(driver, request, activeConnections, tstampdelayoffset, tstampadvanceoffset));
                }
            else {
                raldabex.errorLog(driver.getName()+" - server error: too many connections ["+current+"/"+maxConnections+"]");
                try {request.close();}catch(Exception ignored){}
            }
		  } catch (IOException ignore){}
		  catch (Exception ex){ if(!stop) raldabex.errorLog(driver.getName()+" - server error: "+ex);}
		}
        // Gives running handlers five seconds to finish, then interrupts them.
        threadPool.shutdown();
        try {
            if (!threadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException ignored) {
            threadPool.shutdownNow();
        }

	}

	public void quit()
	{
		stop=true;
		// Closing the socket makes a blocked accept throw at once, so shutdown need not wait for
		// the timeout.
		try {server.close();} catch (IOException ignored) {}
	}
	
}
