package com.navercorp.pinpoint.plugin.okhttp.v2;

import com.squareup.okhttp.HttpUrl;

/**
 * Reads the url field of an OkHttp 2.4+ Request.Builder.
 */
public interface HttpUrlGetter {
    HttpUrl _$PINPOINT$_getHttpUrl();
}
