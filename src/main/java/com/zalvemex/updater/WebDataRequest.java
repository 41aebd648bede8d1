/*
 * Wraps one web request: the constructor keeps the URL, JSON params, UI handler and timeout, and
 * post builds a WebDataDownload, registers it with WebLoopbackController and starts the watcher
 * before launching it. When the task signals completion or a timeout, threadCompletedHandler hands
 * the task's WebData to the UIHandler and sends it a message. The domain URL and session id are
 * static, shared by every request.
 */
package com.zalvemex.updater;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class WebDataRequest {
	public static int HTTP_METHOD_GET = 1;
	public static int HTTP_METHOD_POST = 2;
	private static String m_SessionId = "";

	private static String m_DomainURL = "";
    private int m_Timeout=0;
    private String m_WebRequestUrl;
    private JSONObject m_jsonParams;
    private WebDataDownload m_objRequestTask;

	private Message m_Message;
	private UIHandler m_UIHandler;
	
	public WebDataRequest(String url, JSONObject jsonParams, UIHandler handler, int timeout){
		m_UIHandler = handler;
		m_WebRequestUrl = url;
		m_Timeout = timeout;
		m_jsonParams = jsonParams;
	}
	
	public static void cancelAllTasks() {
		WebLoopbackController.cancelAllTasks();
	}

	public static String getDomainURL()
	{
		return m_DomainURL;
	}
	
	public static void setDomainURL(String url)
	{
		m_DomainURL = url;
	}
	
	public static String getSessionId()
	{
		return m_SessionId;
	}
	
    public static void setSessionId(String sessionId)
    {
    	m_SessionId = sessionId;
    }
    
    public void post()
    {
    	m_objRequestTask = new WebDataDownload();
  		m_objRequestTask.setTimeout(m_Timeout);
  		m_objRequestTask.setParams(m_jsonParams);
  		
  		WebLoopbackController.addNewWebRequestThread(m_objRequestTask);
  		WebLoopbackController.startTrace();	
        	
  		m_objRequestTask.Start(m_WebRequestUrl, threadCompletedHandler);
    }
	
	/**
	 * A Handler built without a Looper binds to the creating thread's looper, so a WebDataRequest
	 * must be constructed on a thread that has one.
	 */
	private Handler threadCompletedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
		  	if (m_Message == null)
        		m_Message = new Message();        		
        	
        	// The data is set before the message goes out, so the UIHandler can read it on
        	// arrival.
        	m_UIHandler.setData(m_objRequestTask.getData());
        	try 
        	{
            	// a copy: a sent message is recycled once handled
            	m_UIHandler.sendMessage(Message.obtain(m_Message));
        	}
        	catch (Exception ex)
        	{
        	}
        }
	};
}
