/*
 * Background task that posts the JSON params to a URL through WebResponseManager, parses the reply
 * into a WebData with WDParser, then on the main thread stores it, marks itself complete and sends
 * an empty message to the handler given to Start. WebLoopbackController polls isCompleted,
 * getStartTime and getTimeout; Timedout sets error 18, cancels the task and sends the same signal.
 * setTimeout and setParams must be called before Start.
 */
package com.zalvemex.updater;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galrevex.sdk.WebResponseManager;

import java.io.BufferedReader;
import java.util.Date;

import org.json.JSONObject;

class WebDataDownload extends AsyncTask<String, Integer, WebData>{

	private Handler m_Handler;
	private WebData m_WebData;
	/**
	 * Read from the watcher thread, so volatile; set true once the work ends, in onPostExecute,
	 * Timedout and onCancelled.
	 */
	public volatile boolean isCompleted=false;
	// volatile and set after m_WebData, so the watcher that sees a start time sees the data too
	private volatile long m_startTime;
	private String MSG_TIMEOUT = "Timeout occured";
	private int m_timeout=0;
	private JSONObject m_jsonParams;
		
	public void Start(String url, Handler handler)
	{
		m_Handler = handler;
		super.execute(url);
	}
	
	public long getStartTime()
	{
		return m_startTime;
	}
	
	public WebData getData()
	{
		return m_WebData;
	}
	
	public void setParams(JSONObject params) {
		m_jsonParams = params;
	}
	
	@Override
	protected void onPostExecute(WebData data)
    {                        
        m_WebData = data;
        isCompleted = true;
        
        try 
        {
        	m_Handler.sendMessage(new Message());
        }
        catch (Exception e) 
        {
		}
    }
	
	public int getTimeout()
	{
		return m_timeout;
	}
	
	public void setTimeout(int timeout)
	{
		m_timeout = timeout;
	}
	
	public void Timedout()
	{
		isCompleted = true;
		m_WebData.setError(18);
		m_WebData.setMessage(MSG_TIMEOUT);
		
		super.cancel(true);
		
		try 
        {
        	m_Handler.sendMessage(new Message());
        }
		catch (Exception e) 
		{
		}
	}

	@Override
	protected void onCancelled()
	{
		isCompleted = true;
		
		super.cancel(true);
		super.onCancelled();
	}

	@Override
	protected WebData doInBackground(String... params) 
	{
		// Start the clock
        m_WebData = new WebData();
        m_startTime = new Date().getTime();
        
        BufferedReader reader;
    	
		try
		{
			// A timeout of 0 becomes 60; the watcher treats it as seconds, so 60 means 60000 ms
			// after the start time.
			if (m_timeout == 0) {
				m_timeout = 60;
			}

			reader = new WebResponseManager(params[0], m_jsonParams).postResponse(m_timeout);
			
			WDParser parser = new WDParser(reader);
			
			m_WebData = parser.parse();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			m_WebData.setError(17);
			m_WebData.setMessage(e.toString());
		}
		 
		isCompleted = true;
		
		return m_WebData;
	}
}
