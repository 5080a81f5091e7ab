/*
 * Blocking HTTP helpers that return the response body as a string, or null on any failure,
 * including a status of 300 or above, which BasicResponseHandler reports as an exception. Each
 * call builds its own client and shuts its connection manager down before returning.
 */
package com.alvavan.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class Http {

	public static String post(String url, List<NameValuePair> nameValuePairs) {
		HttpClient httpclient = new DefaultHttpClient();
		
		// Zero means no read timeout: after connecting within 10 seconds, a POST can wait
		// indefinitely for the response.
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 0);
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		HttpPost request = new HttpPost(url.trim());
		String response = null;
		try {
			// Form-encodes the pairs as the POST body.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(request, responseHandler);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		return response;
	}

	public static String get(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		
		// Both connecting and reading are limited to 10 seconds here.
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		HttpGet request = new HttpGet(url.trim());
		String response = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(request, responseHandler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		return response;
	}
}
