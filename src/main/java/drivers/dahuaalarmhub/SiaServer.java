package drivers.dahuaalarmhub;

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
	private volatile boolean stop = false;

	private ExecutorService threadPool;
	
	private int maxConnections;
	private AtomicInteger activeConnections = new AtomicInteger(0);


	/**
	 * Constructs a server listening on the given port, with a pool of the given number of threads
	 */
	SiaServer(Driver driver, int port, int threads) throws Exception
	{
		this.driver = driver;
		this.server = new ServerSocket(port);
		this.maxConnections = threads;
		this.threadPool = Executors.newFixedThreadPool(threads);
		
	}

	@Override
	public void run() {
	    raldabex.messageLog(driver.getName() + " - server accepting connections on port: " + this.server.getLocalPort());
	 
	    while (!stop) {
	        try {
	            // set stop checker.
				this.server.setSoTimeout(2000);
				Socket request = this.server.accept();
				//client read timeout = 30s
				request.setSoTimeout(30*1000);
				
				int current = activeConnections.get();
		
				if (current >= maxConnections)
				{
					raldabex.errorLog(driver.getName() + " - server error: too many connections [" + current + "/" + maxConnections + "]");
					try {
						request.close();
					} catch (Exception  e) {}
					continue;
				}
						
				// for every client submit a task to read message
	            threadPool.submit(new RequestProcessor(driver, request, activeConnections));
	        } catch (IOException e) {
	            // on timeout just loop again and check whether the server must stop
	        } catch (Exception f) {
	        	  if(!stop)
	              {
	                  raldabex.errorLog(driver.getName() + " - server error: " + f);
	              }
	        } 
	    }
	 
	    threadPool.shutdown();
	    try {
	        if (!threadPool.awaitTermination(5, TimeUnit.SECONDS)) {
	            threadPool.shutdownNow();
	        }
	    } catch (InterruptedException e) {
	        threadPool.shutdownNow();
	    }
	}
    
    /**
     * Stops server execution
     */
    public void quit() {
    	
        this.stop = true;
        try
        {
            this.server.close();
        } catch (IOException e) {
        }
    }
    
    
    
	
}
