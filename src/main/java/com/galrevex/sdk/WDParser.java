package com.galrevex.sdk;

import java.io.BufferedReader;

class WDParser {

	private BufferedReader m_reader;

	public WDParser(BufferedReader reader) {
		this.m_reader = reader;
	}

	/**
	 * Reads until end of stream and adds "\n" after every line, so the data always ends with a
	 * newline.
	 */
	public WebData parse() {
		WebData data = new WebData();
		int errorCode = 0;
		String errorMessage = null;
		try {
			String line;
			while ((line = this.m_reader.readLine()) != null) {
				data.appendData(line);
				data.appendData("\n");
			}
		} catch (Exception e) {
			errorCode = 17;
			errorMessage = e.getMessage();
		} finally {
			// Runs on success too, so the error is 0 when the read completes. The reader, and the
			// connection's stream under it, are closed.
			data.setError(errorCode);
			data.setMessage(errorMessage);
			try {
				this.m_reader.close();
			} catch (Exception e) {
			}
			this.m_reader = null;
		}
		return data;
	}
}
