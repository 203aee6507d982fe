/*
 * Adapts an HttpURLConnection to ISDKRequest so shared egress code can set request headers and
 * read the target host and port without knowing the JDK type.
 */
package com.navercorp.pinpoint.plugin.jdk.http.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;

import java.net.HttpURLConnection;
import java.net.URL;

public class JDKRequest implements ISDKRequest {
    HttpURLConnection httpURLConnection;

    JDKRequest(HttpURLConnection httpURLConnection) {
        this.httpURLConnection = httpURLConnection;
    }


    public void setRequestHeader(String Name, String value)
    {
        // Delegates to setRequestProperty, which replaces any earlier value for the same name.
        this.httpURLConnection.setRequestProperty(Name,value);
    }
    public boolean isValidRequest()
    {
        // The instanceof test is already false for null, so in effect this is only a null check.
        if(this.httpURLConnection != null && this.httpURLConnection instanceof HttpURLConnection )
        {
            return true;
        }
        return false;
    }
    public NameIntValuePair<String>  getHostAndPort()
    {
        // Returns null when the connection is null.
        if(!(httpURLConnection instanceof HttpURLConnection))
        {
            return null;
        }
        URL url = this.httpURLConnection.getURL();
        String host = url.getHost();
        int port = url.getPort();
        return new NameIntValuePair(host,port);
    }
}
