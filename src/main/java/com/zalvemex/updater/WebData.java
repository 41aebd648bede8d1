package com.zalvemex.updater;

import android.content.Context;

/**
 *Model Class for holding web request response from server.
 *All the web service calls will have return type WebData 
 */
class WebData {

	/**
	 * String for storing response of WebData
	 */
	private String m_Data;
	/**
	 * Integer for storing Error code.
	 */
	private int m_ErrorCode;
	/**
	 * String for storing error message from the WebRequest.
	 */
	private String m_Message;

	public WebData() 
	{
	}
	
	public void appendData (String dt)
	{
		if (m_Data == null)
			m_Data = dt;
		else
			m_Data = m_Data.concat(dt);
	}

	public String getData() 
	{
		return m_Data;
	}

	public void setData(String data)
	{
		m_Data = data;
	}

	public String getMessage() 
	{
		return m_Message;
	}
	public void setMessage(String message) 
	{
		m_Message = message;
	}

	/**
	 * Returns an extended message for the error; always empty.
	 */
	public String getExtendedMessage(Context c)
	{
		return "";
	}
	
	public int getError() 
	{
		return m_ErrorCode;
	}
	public void setError(int errCode) 
	{
		this.m_ErrorCode = errCode;
	}
 }
