/*
 * Converts an Undertow exchange or a servlet request into plain string maps of URI, query
 * parameters, headers, cookies and, for POST, form body values, which the tracing adapters
 * consume. The single-value methods keep one value per name, while getParamsInfo keeps every value
 * in a list. The exchange variant of getParamsInfo depends on parseFormData, which finds a form
 * parser through the servlet attached to the exchange and then reads the body.
 */
package com.navercorp.pinpoint.plugin.undertow.util;

import com.alibaba.middleware.common.utils.FastProcess;
import com.navercorp.pinpoint.common.util.ArrayUtils;
import com.navercorp.pinpoint.common.util.StringUtils;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.Cookie;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.servlet.core.ManagedServlet;
import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.util.HeaderMap;
import io.undertow.util.HeaderValues;
import io.undertow.util.Methods;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UndertowRequestUtils {

    public static String getURI(HttpServerExchange httpServerExchange){
        return httpServerExchange.getRequestURI();
    }

    /**
     * Key: Parameter Key
     * Value: first Parameter Value
     */
    public static Map<String, String> getRequestParameterMap(HttpServerExchange httpServerExchange){
        // getFirst assumes each parameter deque holds at least one value; for ?a=1&a=2 the map
        // gets a=1.
        Map<String, String> map = new HashMap<>();
        Map<String, Deque<String>> dequeMap = httpServerExchange.getQueryParameters();
        Iterator<Map.Entry<String, Deque<String>>> iterator = dequeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Deque<String>> entry = iterator.next();
            String key = entry.getKey();
            // Warn: showing multiple values in a list is not supported at this time
            String value = entry.getValue().getFirst();
            if (key != null && value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    public static Map<String, String> getRequestHeaderMap(HttpServerExchange httpServerExchange){
        Map<String, String> map = new HashMap<>();
        HeaderMap headerMap = httpServerExchange.getRequestHeaders();
        Iterator<HeaderValues> iterator = headerMap.iterator();
        while (iterator.hasNext()) {
            HeaderValues headerValues = iterator.next();
            // HeaderMap groups repeated names into one HeaderValues, so get(0) keeps only the
            // first line, e.g. two Accept headers yield the first.
            String key = headerValues.getHeaderName().toString();
            // Warn: showing multiple values in a list is not supported at this time
            String value = headerValues.get(0);
            if (key != null && value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * request.getHeader returns the first value for a name, which matches the first-value rule of
     * the exchange variant; names whose value is null are skipped.
     */
    public static Map<String, String> getRequestHeaderMap(HttpServletRequest request){
        Map<String, String> map = new HashMap<>();
        Enumeration<?> attrs = request.getHeaderNames();
        while (attrs.hasMoreElements()){
            String key = attrs.nextElement().toString();
            Object value = request.getHeader(key);
            if (value != null){
                map.put(key, StringUtils.toString(value));
            }
        }
        return map;
    }

    /**
     * Parses the raw query string rather than Undertow's decoded parameter map; a null or empty
     * string skips FastProcess and yields a new empty HashMap.
     */
    public static Map<String, String> getQueryStringMap(HttpServerExchange httpServerExchange){
        String queryString = httpServerExchange.getQueryString();
        if (queryString != null && !queryString.isEmpty()) {
            return FastProcess.processQueryString(queryString);
        }
        return new HashMap<>();
    }

    /**
     * 获取参数信息
     */
    public static Map<String, List<String>> getParamsInfo(HttpServerExchange httpServerExchange) {
        // Copies query values into new ArrayLists, so form values can be appended below without
        // changing the exchange's own deques.
        Map<String, List<String>> map = new HashMap<>(16);
        Map<String, Deque<String>> paramMap = httpServerExchange.getQueryParameters();
        for (Map.Entry<String, Deque<String>> entry : paramMap.entrySet()) {
            map.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        // post请求解析BODY中的请求参数
        if (Methods.POST.equals(httpServerExchange.getRequestMethod())) {
            FormData parsedFormData = parseFormData(httpServerExchange);
            // A null result means no parser matched or reading failed, and only the query
            // parameters are returned.
            if (parsedFormData != null) {
                Iterator<String> it = parsedFormData.iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    Deque<FormData.FormValue> val = parsedFormData.get(name);

                    // 同名参数处理
                    if (map.containsKey(name)) {
                        // Form values go after the query values, e.g. ?a=1 with body a=2 gives
                        // a=[1, 2]; file parts are skipped in both branches, so a name with only
                        // files maps to an empty list.
                        List<String> existing = map.get(name);
                        for (FormData.FormValue v : val) {
                            if (!v.isFile()) {
                                existing.add(v.getValue());
                            }
                        }
                    } else {
                        List<String> values = new ArrayList<>();
                        for (FormData.FormValue v : val) {
                            if (!v.isFile()) {
                                values.add(v.getValue());
                            }
                        }
                        map.put(name, values);
                    }
                }
            }
        }

        return map;
    }

    // Returns null when no form parser applies or parsing fails
    private static FormData parseFormData(HttpServerExchange exchange) {
        // Requires a ServletRequestContext attachment with a current servlet, because the form
        // parser factory is taken from that servlet.
        ManagedServlet originalServlet = exchange.getAttachment(ServletRequestContext.ATTACHMENT_KEY)
                .getCurrentServlet().getManagedServlet();
        FormDataParser parser = originalServlet.getFormParserFactory().createParser(exchange);
        if (parser == null) {
            return null;
        }
        try {
            // parseBlocking reads the body on the calling thread; an IOException is swallowed and
            // treated the same as having no form data.
            return parser.parseBlocking();
        } catch (IOException e) {
            return null;
        }
    }

    public static Map<String, List<String>> getParamsInfo(HttpServletRequest request) {
        Map<String, String[]> paramMap = request.getParameterMap();

        // Returns the shared immutable empty map, whereas the exchange variant always returns a
        // new HashMap.
        if (paramMap == null || paramMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<String>> map = new HashMap<>(paramMap.size());
        for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
            // Arrays.asList wraps the value array in a fixed-size list, so these lists cannot be
            // added to the way the exchange variant's lists can.
            map.put(entry.getKey(), Arrays.asList(entry.getValue()));
        }
        return map;
    }

    public static Map<String, String> getCookiesInfo(HttpServerExchange httpServerExchange){
        Map<String, Cookie> cookieMap = httpServerExchange.getRequestCookies();
        if (cookieMap == null || cookieMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> map = new HashMap<>(cookieMap.size());
        for (Map.Entry<String, Cookie> entry : cookieMap.entrySet()) {
            // Keeps only each cookie's value and drops attributes such as path and domain.
            map.put(entry.getKey(), entry.getValue().getValue());
        }
        return map;
    }

    public static Map<String, String> getCookiesInfo(HttpServletRequest request){
        javax.servlet.http.Cookie[] cookies = request.getCookies();
        // ArrayUtils.isEmpty covers both null, which getCookies returns when there are no cookies,
        // and a zero-length array.
        if(ArrayUtils.isEmpty(cookies)) {
            return Collections.emptyMap();
        }
        Map<String, String> target = new HashMap<>();
        for (javax.servlet.http.Cookie cookie : cookies) {
            // If a cookie name repeats, the last one in array order wins.
            target.put(cookie.getName(), cookie.getValue());
        }
        return target;
    }

}
