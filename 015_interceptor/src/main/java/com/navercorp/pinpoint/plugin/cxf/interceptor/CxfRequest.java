/*
 * Adapts an HttpURLConnection to the ISDKRequest interface so tracing code can add request headers
 * and read the target host and port through one type. The connection is held as given and each
 * call goes straight to it.
 */
package com.navercorp.pinpoint.plugin.cxf.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;

import java.net.HttpURLConnection;
import java.net.URL;

public class CxfRequest implements ISDKRequest {
	HttpURLConnection httpURLConnection;
	CxfRequest(HttpURLConnection httpURLConnection) {
		this.httpURLConnection = httpURLConnection;		
	}
	
	public void setRequestHeader(String Name, String value) {
		httpURLConnection.setRequestProperty(Name, value);
	}
	
	/**
	 * The instanceof test is false for null, so this is true exactly when a connection is present.
	 */
	public boolean isValidRequest() {
		if (httpURLConnection != null && httpURLConnection instanceof HttpURLConnection) 
			return true;
		return false;
	}
	
	public  NameIntValuePair<String>  getHostAndPort() {
		if (!(httpURLConnection instanceof HttpURLConnection)) {
			return null;
		}
		URL url = httpURLConnection.getURL();
		String host = url.getHost();
		// java.net.URL returns -1 when the URL has no explicit port, so a default-port request is
		// reported with port -1.
		int port = url.getPort();
		
		return new NameIntValuePair<String>(host, port);
	}	
}
