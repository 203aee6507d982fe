/*
 * Wraps a JDK HttpServer HttpExchange behind servlet-style accessors for headers, attributes,
 * method, path, query, cookies and socket addresses. Attributes live in a map owned by this
 * wrapper, not on the exchange. Header and attribute enumerations are copied into Vectors, so each
 * is a snapshot. The cookie map comes from parsing the raw Cookie header.
 */
package com.navercorp.pinpoint.plugin.jdk.http.utils;

import com.navercorp.pinpoint.common.util.StringUtils;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.Cookie;

public class JdkHttpExchangeWraper {

    private final HttpExchange ex;
    /**
     * Starts empty and lasts as long as the wrapper. It is a plain HashMap, so access is not
     * synchronized.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public JdkHttpExchangeWraper(final HttpExchange ex) {
        this.ex = ex;
    }

    public String getHeader(String name) {
        // Returns only the first value for the name, or null when the header is absent.
        return  ex.getRequestHeaders().getFirst(name);
    }

    public Enumeration<String> getHeaders(String name) {
        final List<String> values = ex.getRequestHeaders().get(name);
        // An absent header gives an empty enumeration rather than null.
        return new Vector<String>(values != null ? values : Collections.<String>emptyList()).elements();
    }

    public Enumeration<String> getHeaderNames() {
        return new Vector<String>(ex.getRequestHeaders().keySet()).elements();
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object o) {
        this.attributes.put(name, o);
    }

    public Enumeration<String> getAttributeNames() {
        return new Vector<String>(attributes.keySet()).elements();
    }
    public String getMethod(){
        return ex.getRequestMethod();
    }
    public String getPathInfo(){
        return ex.getRequestURI().getPath();
    }

    /**
     * For example, "a=1; b=2" gives {a=1, b=2}. With duplicate names the later cookie wins because
     * put overwrites. A missing or empty header gives an immutable empty map.
     */
    public Map<String, String> getCookiesInfo() {
        String rawCookie = getHeader("Cookie");
        if (rawCookie == null || rawCookie.length() ==0) {
            return Collections.emptyMap();
        }

        // parsing raw cookie
        List<Cookie> cookies = parseRawCookie(rawCookie);
        if (cookies == null || cookies.size() == 0) {
            return Collections.emptyMap();
        }

        // transform cookie
        Map<String, String> target = new HashMap<String, String>();
        for (Cookie cookie : cookies) {
            target.put(cookie.getName(), cookie.getValue());

        }
        return target;
    }

    private List<Cookie> parseRawCookie(String rawCookie) {
        // Each piece is split at its first '=', so values may contain '='. For example, " t=x=y"
        // gives name "t" and value "x=y". Pieces without '=' are dropped.
        String[] rawCookieParams = rawCookie.split(";");
        List<Cookie> cookies = new ArrayList<Cookie>();

        for (int i = 0; i < rawCookieParams.length; i++) {
            rawCookieParams[i].trim().split("=");
            int idx = rawCookieParams[i].indexOf("=");
            if ( -1 != idx) {
                String key = rawCookieParams[i].substring(0,idx);
                String value= rawCookieParams[i].substring(idx + 1);
                Cookie cookie = new Cookie(key.trim(), value.trim());
                cookies.add(cookie);
            }
        }
        return cookies;
    }
    /**
     * Returns only the path, like getPathInfo, or null if reading the URI throws.
     */
    public String getRequestURLString(){
        String urlString = null;
        try {
            urlString = ex.getRequestURI().getPath();
        }
        catch (Exception ex) {

        }
        return urlString;
    }

    /**
     * Includes the query string, for example "/a?b=1".
     */
    public String getRequestURIString(){
        return ex.getRequestURI().toString();
    }

    /**
     * Keeps one value per name. For "Accept: a" followed by "Accept: b", the map holds "a".
     */
    public Map<String, String> getHeadersMap(){

        Map<String, String> map = new HashMap<String, String>();
        final Enumeration<?> attrs = getHeaderNames();
        while (attrs.hasMoreElements()) {
            String key = attrs.nextElement().toString();
            Object value = getHeader(key);
            if (value != null) {

                map.put(key,StringUtils.toString(value));
            }
        }
        return  map;
    }


    public int getServerPort(){
        return ex.getLocalAddress().getPort();
    }

    public String getServerName(){
        // InetSocketAddress.getHostName may do a reverse name lookup.
        return ex.getLocalAddress().getHostName();
    }
    public String getRemoteAddr(){
        // Formatted socket address including the port, not a bare IP string.
        return ex.getRemoteAddress().toString();
    }
    public String getLocalAddr(){
        return ex.getLocalAddress().toString();
    }
    public String getQueryString(){
        // Decoded query component, or null when the URI has none.
        return ex.getRequestURI().getQuery();
    }
}
