/*
 * Runs one POST in the background, reads the whole response into a WebData, and sends an empty
 * message to the given handler; the receiver fetches the result with getData. setTimeout and
 * setParams must come before Start, since doInBackground reads them. WebLoopbackController polls
 * isCompleted and the start time, and calls Timedout once the timeout has passed.
 */
package com.galrevex.sdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.util.Date;

import org.json.JSONObject;

class WebDataDownload extends AsyncTask<String, Integer, WebData> {

	private Handler m_Handler;

	private WebData m_WebData;

	private String MSG_TIMEOUT = "Timeout occured";

	// Volatile and set after m_WebData, so the monitor that sees a start time sees the data too.
	private volatile long m_startTime;

	/**
	 * In seconds; 0 becomes 30 in doInBackground, which the monitor checks as 30000 ms.
	 */
	private int m_timeout = 0;

	private JSONObject m_jsonParams;

	public volatile boolean isCompleted = false;

	public void Start(String url, Handler handler) {
		this.m_Handler = handler;
		super.execute(url);
	}

	public long getStartTime() {
		return this.m_startTime;
	}

	public WebData getData() {
		return this.m_WebData;
	}

	public void setTimeout(int timeout) {
		this.m_timeout = timeout;
	}

	public void setParams(JSONObject params) {
		this.m_jsonParams = params;
	}

	@Override
	protected void onPostExecute(WebData result) {
		this.m_WebData = result;
		this.isCompleted = true;
		Message msg = new Message();
		try {
			this.m_Handler.sendMessage(msg);
		} catch (Exception e) {
		}
	}

	public int getTimeout() {
		return this.m_timeout;
	}

	/**
	 * Runs on the monitor thread, which calls it only after a start time is set, so m_WebData
	 * exists by then. Error 18 marks a timeout.
	 */
	public void Timedout() {
		this.isCompleted = true;
		this.m_WebData.setError(18);
		this.m_WebData.setMessage(MSG_TIMEOUT);
		super.cancel(true);
		Message msg = new Message();
		try {
			this.m_Handler.sendMessage(msg);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onCancelled () {
		// Sends no message to the handler, unlike completion and timeout.
		this.isCompleted = true;
		super.cancel(true);
		super.onCancelled();
	}

	@Override
	protected WebData doInBackground(String... params) {
		this.m_WebData = new WebData();
		this.m_startTime = (new Date()).getTime();
		BufferedReader reader = null;
		try {
			if (this.m_timeout == 0) {
				this.m_timeout = 30;
			}
			reader = new WebResponseManager(params[0], this.m_jsonParams).postResponse(this.m_timeout);
			WDParser parser = new WDParser(reader);
			this.m_WebData = parser.parse();
		} catch (Exception e) {
			// Error 17 marks a failed request, with the exception text as the message.
			this.m_WebData.setError(17);
			this.m_WebData.setMessage(e.toString());
		} finally {
			// Set before onPostExecute runs, so the monitor drops a finished task instead of
			// timing it out.
			this.isCompleted = true;
		}
		return this.m_WebData;
	}
}
