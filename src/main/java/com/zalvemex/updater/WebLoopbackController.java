package com.zalvemex.updater;

import java.util.Date;
import java.util.LinkedList;

class WebLoopbackController {
	
	public static LinkedList<WebDataDownload> threadQueue = new LinkedList<WebDataDownload>();
	static Thread loopbackController; 
	private static void setLoopBackThread()
	{
		loopbackController = new Thread(new Runnable() {
		    public void run() {
        	
		    	// Each pass holds the queue's lock, so it sees what other threads added and completed,
		    	// and the thread is let go under that lock, so startTrace starts a new one for a
		    	// request queued after it.
		    	while(true)
		    	{			    		
		    		synchronized (threadQueue) {
		    		if (threadQueue.isEmpty()) {
		    			loopbackController = null;
		    			return;
		    		}
		    		for(int i =0; i<threadQueue.size();i++)
		    		{
		    			try
		    			{ 					    		
		    				WebDataDownload wdl = threadQueue.get(i);
		    				if(wdl.isCompleted == true)
		    					threadQueue.remove(i);
		    				else
		    				{
		    					long time = wdl.getStartTime();
		    					int timeout = wdl.getTimeout();
		    					long currentTime = (new Date()).getTime();
		    					
		    					if(timeout > 0 && time > 0 && (currentTime - time)  >= timeout * 1000)
		    					{
		    						wdl.Timedout();
		    						threadQueue.remove(i);
		    					}
		    				}
		    			}
		    			catch(Exception ex)
		    			{
		    			}	    			
		    		}
		    		}
		    	}
			} 
	 	});		
	}
	
	public static void addNewWebRequestThread(WebDataDownload trd)
	{
		synchronized (threadQueue) {
			threadQueue.add(trd);
		}
	}
	
	public static void startTrace ()
	{
		synchronized (threadQueue) {
		if (loopbackController == null )
		{
			try
			{
				setLoopBackThread();
				loopbackController.start();
			}
			catch (IllegalThreadStateException e) 
			{
				e.printStackTrace();
			}
		}
		else if (loopbackController.getState() == Thread.State.TERMINATED)
		{
			try
			{
				setLoopBackThread();
				loopbackController.start();
			}
			catch (IllegalThreadStateException e) 
			{
				e.printStackTrace();
			}
		}
		}
	}

	public static void cancelAllTasks() {
		// holds the queue's lock, as the watcher does
		synchronized (threadQueue) {
		for(int i =0; i<threadQueue.size(); i++)
		{
			WebDataDownload wdl = threadQueue.get(i);
			wdl.cancel(true);
			threadQueue.remove(i);
			// stay on this index, the next task has shifted into it
			i--;
		}
		}
	}
}
