/*
 * Reads the whole request body into a byte array once, at construction. Every later getInputStream
 * and getReader call is served from that array, so the body can be read any number of times. The
 * setter can put another body in its place, and the reported content length follows the array.
 */
package com.drarenor.athena.log;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.Setter;

/**
 * A request whose body is read once into memory, so it can be read again or replaced (as when a
 * request is forwarded with another body).
 */
@Getter
@Setter
public class RequestWrapper extends HttpServletRequestWrapper {
    private byte[] body;

    public RequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // This drains the wrapped request's own stream, so any later read has to go through this
        // wrapper.
        this.body = request.getInputStream().readAllBytes();
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream at position zero on each call, so each reader sees the full body.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The bytes are already in memory, so a read never waits.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public int getContentLength() {
        // Taken from the array, so it stays right after setBody swaps the body.
        return body.length;
    }

    @Override
    public long getContentLengthLong() {
        return body.length;
    }
}
