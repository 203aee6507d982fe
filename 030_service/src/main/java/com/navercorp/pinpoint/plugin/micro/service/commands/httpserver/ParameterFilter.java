/*
 * Gathers the request parameters into one ordered map, stores it on the exchange as "parameters"
 * and then hands the exchange down the filter chain. The query string is parsed first; for POST
 * the whole body is read and parsed as url-encoded UTF-8 after it.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands.httpserver;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Puts the query and (for POST) url-encoded form parameters of a command request into the exchange attribute
 * "parameters" as a Map of name to value.
 */
public class ParameterFilter extends Filter {

    @Override
    public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        // Insertion order is kept, and since the body is parsed after the query, a body value
        // replaces a query value of the same name: "?a=1" with body "a=2" yields a=2.
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        parse(exchange.getRequestURI().getRawQuery(), parameters);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until read returns -1, holding the whole body in memory before decoding it.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            parse(body.toString("UTF-8"), parameters);
        }
        exchange.setAttribute("parameters", parameters);
        // The attribute is set before the chain runs so that later filters and the handler can
        // read it.
        chain.doFilter(exchange);
    }

    @Override
    public String description() {
        return "Parses the query and form parameters";
    }

    private static void parse(String query, Map<String, Object> parameters) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' such as "flag" maps to an empty string. Names that decode to
            // empty, as in "=x" or the gap in "a=1&&b=2", are dropped.
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!name.isEmpty()) {
                parameters.put(name, value);
            }
        }
    }
}
