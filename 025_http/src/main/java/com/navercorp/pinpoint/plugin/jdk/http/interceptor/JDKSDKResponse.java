/*
 * Wraps an HttpURLConnection and a status code supplied by the caller as an ISDKHTTPResponse. The
 * status code comes from the stored field, not from the connection, header values are looked up in
 * the connection's header fields, and getURL returns null.
 */
package com.navercorp.pinpoint.plugin.jdk.http.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKHTTPResponse;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class JDKSDKResponse implements ISDKHTTPResponse
{

    HttpURLConnection httpURLConnection;
    int  responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public JDKSDKResponse(HttpURLConnection httpURLConnection, int responseCode) {
        this.httpURLConnection = httpURLConnection;
        this.responseCode = responseCode;
    }
    public int getStatusCode()
    {
        return this.responseCode;
    }
    public String getURL()
    {
        // No URL is reported for this response type.
        return null;
    }
    public String getHeaderValue(Header name)
    {
        if(httpURLConnection == null || name == null)
        {
            return null;
        }
        Map<String,List<String>> headers  = httpURLConnection.getHeaderFields();
        if(headers != null) {
            // The lookup key is the Header's toString() form.
            List<String> vals = headers.get(name.toString());
            if (vals != null) {
                // When a header is repeated, only its first value is returned.
                return vals.get(0);
            }
        }
        return null;
    }
    public boolean isValid()
    {
        // Validity depends only on a connection being present; the response code is not checked.
        return httpURLConnection != null;
    }
}
