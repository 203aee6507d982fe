/*
 * Wraps the outcome of an HttpClient 4 call as an ISDKHTTPResponse, holding the given status code
 * and URL. It keeps the result only when it is an HttpResponse, and header lookups and isValid
 * depend on that kept response.
 */
package com.navercorp.pinpoint.plugin.httpclient4.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKHTTPResponse;

import org.apache.http.HttpResponse;

class Http4SDKResponse implements ISDKHTTPResponse {

    private int statusCode;
    private String URL;
    private HttpResponse response;

    public Http4SDKResponse(int statusCode, String URL, Object result) {
        this.statusCode = statusCode;
        this.URL = URL;

        // Any other result, including null, leaves response null, so isValid returns false and
        // every header lookup returns null.
        if (result != null && result instanceof HttpResponse) {
            this.response = (HttpResponse) result;
        }
    }

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public String getURL() {
        return this.URL;
    }

    @Override
    public String getHeaderValue(Header name) {

        org.apache.http.Header headerToGet = null;
        if (this.response != null) {
            // Only the first header with that name is read; later duplicates are ignored.
            headerToGet = this.response.getFirstHeader(name.toString());
        }
        if (headerToGet != null) {
            return headerToGet.getValue();
        }
        return null;
    }

    @Override
    public boolean isValid() {
        return response != null;
    }
}
