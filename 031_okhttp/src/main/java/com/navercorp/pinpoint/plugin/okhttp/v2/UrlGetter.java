package com.navercorp.pinpoint.plugin.okhttp.v2;

import java.net.URL;

/**
 * Reads the url field of an OkHttp 2.0-2.3 Request.Builder, which is still a java.net.URL.
 */
public interface UrlGetter {
    URL _$PINPOINT$_getUrl();
}
