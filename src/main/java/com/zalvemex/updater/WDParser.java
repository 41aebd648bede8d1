/*
 * Reads every line from the reader into a new WebData, appending a newline after each, and on a
 * read failure records error code 17 with the exception message; the reader is closed and nulled
 * in all cases, so parse is for one use.
 */
package com.zalvemex.updater;

import java.io.BufferedReader;

class WDParser {

	private BufferedReader m_reader;
	
	public WDParser(BufferedReader reader)
	{
		m_reader = reader;
	}
		
	public WebData parse()
	{
		String line=null;
		WebData webData = new WebData();
		int errorCode = 0; 
		String errorMessage = null;
		
		try
		{
			while((line = m_reader.readLine())!=null){
				webData.appendData(line);
				webData.appendData("\n");		
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			errorCode = 17;
			errorMessage = e.getMessage();
		}
		finally 
		{
			webData.setError(errorCode);
			webData.setMessage(errorMessage);
			//Close and nullify reader
			try
			{
				m_reader.close();
			}
			catch (Exception e)
			{
			}
			m_reader = null;
		}
		
		return webData;
	}
}
