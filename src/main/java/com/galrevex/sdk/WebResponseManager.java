package com.galrevex.sdk;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body to the web service and hands back the answer to read. Both the SDK and the
 * app use it.
 */
public class WebResponseManager {

	private String m_Url;

	private JSONObject m_jsonParams;

	public WebResponseManager(String url, JSONObject params) {
		this.m_Url = url;
		this.m_jsonParams = params;
	}

	/**
	 * Connects within the given seconds; an HTTP error status throws IOException. Reading may
	 * take a second longer, so that WebLoopbackController reports a timeout (18) first and the
	 * read only frees the thread.
	 */
	public BufferedReader postResponse(int seconds) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(this.m_Url).openConnection();
		connection.setConnectTimeout(seconds * 1000);
		connection.setReadTimeout((seconds + 1) * 1000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		byte[] body = (this.m_jsonParams == null ? "{}" : this.m_jsonParams.toString()).getBytes(StandardCharsets.UTF_8);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		return new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
	}
}
