package com.navercorp.pinpoint.plugin.okhttp.v3;

import okhttp3.HttpUrl;

/**
 * Reads the url field of an OkHttp 3+ Request.Builder.
 */
public interface HttpUrlGetter {
    HttpUrl _$PINPOINT$_getHttpUrl();
}
