package com.galrevex.sdk;

import android.content.Context;

/**
 * Web Data class encapsulates the data returned after a web request has been
 * completed
 * 
 */
class WebData {

	private String m_Data;

	/**
	 * 0 means no error. Elsewhere 17 is set for an exception and 18 for a timeout.
	 */
	private int m_ErrorCode;

	private String m_Message;

	/**
	 * Data stays null until the first append, so an empty response leaves getData() null.
	 */
	public void appendData(String data) {
		if (this.m_Data == null)
			this.m_Data = data;
		else
			this.m_Data = this.m_Data.concat(data);
	}

	/**
	 * returns the data received from the web request
	 */
	public String getData() {
		return this.m_Data;
	}

	/**
	 * sets the data received from the web request
	 */
	public void setData(String data) {
		this.m_Data = data;
	}

	/**
	 * returns the message from the web request
	 */
	public String getMessage() {
		return this.m_Message;
	}

    public String getExtendedMessage(Context ctx) {
        // Returns "" whatever context is given.
        return "";
    }

	/**
	 * sets the message from the web request
	 */
	public void setMessage(String message) {
		this.m_Message = message;
	}

	/**
	 * returns the error code from the final response
	 */
	public int getError() {
		return this.m_ErrorCode;
	}

	/**
	 * sets the error code after the final response
	 */
	public void setError(int value) {
		this.m_ErrorCode = value;
	}
}
