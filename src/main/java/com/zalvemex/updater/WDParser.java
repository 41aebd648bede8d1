package com.zalvemex.updater;

import java.io.BufferedReader;

class WDParser {

	private BufferedReader m_reader;
	
	public WDParser(BufferedReader brReader)
	{
		m_reader = brReader;
	}
		
	public WebData parse()
	{
		String mReadLine=null;
		WebData webData = new WebData();
		int nErrorCode = 0; 
		String mErrorMessage = null;
		
		try
		{
			while((mReadLine = m_reader.readLine())!=null){
				webData.appendData(mReadLine);
				webData.appendData("\n");		
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			nErrorCode = 17;
			mErrorMessage = e.getMessage();
		}
		finally 
		{
			webData.setError(nErrorCode);
			webData.setMessage(mErrorMessage);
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
