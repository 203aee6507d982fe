/*
 * Streams an input stream to the HTTP response as a download under a URL-encoded file name, closes
 * both streams, and rethrows I/O errors unchecked.
 */
package com.drarenor.athena.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends a stream to the browser as a file download (attachment named fileName) and closes it.
 */
public class DownloadUtils {

    public static void download(HttpServletResponse response, InputStream inputStream, String fileName) {
        // URLEncoder turns a space into '+', and percent-decoding of filename* does not turn '+'
        // back into a space, so each '+' becomes %20. For example, "a b.txt" is sent as
        // "a%20b.txt".
        String name = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        response.setContentType("application/octet-stream");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Content-Disposition", "attachment;filename=" + name + ";filename*=UTF-8''" + name);
        try (InputStream in = inputStream; OutputStream out = response.getOutputStream()) {
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
