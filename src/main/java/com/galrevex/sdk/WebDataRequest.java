package com.galrevex.sdk;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class WebDataRequest {

	private String m_WebRequestUrl;

	private WebDataDownload m_objRequestTask;

	/**
	 * Shared by every request; defaults to "".
	 */
	private static String m_SessionId = "";

	private static String m_DomainURL = "";

	private UIHandler m_UIHandler;

	private Message m_Message;

	private int m_Timeout = 0;

	private JSONObject m_jsonParams;

	public static int HTTP_METHOD_GET = 1;

	public static int HTTP_METHOD_POST = 2;

	// This message handler is called when the asynchronous operation has
	// completed
	// It gets the message sent from the webdata download thread and sets the
	// data object and sends the message. The
	// UI handler is set with the callback extended by the requesting class
	private Handler threadCompletedHandler = new Handler() {
		// Runs on the looper of the thread that created this request. It passes the task's result
		// to m_UIHandler and then signals it.
		@Override
		public void handleMessage(Message msg) {
			// One message is created on first use; each completion sends a copy of it, as a sent
			// message is recycled once handled.
			if (WebDataRequest.this.m_Message == null) {
				WebDataRequest.this.m_Message = new Message();
			}
			WebDataRequest.this.m_UIHandler
					.setData(WebDataRequest.this.m_objRequestTask.getData());
			try {
				WebDataRequest.this.m_UIHandler
						.sendMessage(Message.obtain(WebDataRequest.this.m_Message));
			} catch (Exception e) {
			}
		}
	};

	public WebDataRequest(String url, JSONObject jsonParams, UIHandler uihandler, int timeout) {
		this.m_UIHandler = uihandler;
		this.m_WebRequestUrl = url;
		this.m_Timeout = timeout;
		this.m_jsonParams = jsonParams;
	}

	public static void cancelAllTasks() {
		WebLoopbackController.cancelAllTasks();
	}

	/**
	 * A new download task is made on every call, with this request's timeout and JSON body.
	 */
	public void post() {
		this.m_objRequestTask = new WebDataDownload();
		this.m_objRequestTask.setTimeout(this.m_Timeout);
		this.m_objRequestTask.setParams(this.m_jsonParams);
		// The task must be queued before startTrace. A monitor thread started on an empty queue
		// exits at once.
		WebLoopbackController.addNewWebRequestThread(this.m_objRequestTask);
		WebLoopbackController.startTrace();
		this.m_objRequestTask.Start(this.m_WebRequestUrl,
				this.threadCompletedHandler);
	}

	public static void setSessionId(String sessionId) {
		m_SessionId = sessionId;
	}

	public static void setDomainURL(String url) {
		m_DomainURL = url;
	}

	public static String getDomainURL() {
		return m_DomainURL;
	}

	public static String getSessionId() {
		return WebDataRequest.m_SessionId;
	}
}
