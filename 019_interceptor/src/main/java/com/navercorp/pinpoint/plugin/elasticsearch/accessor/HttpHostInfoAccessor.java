package com.navercorp.pinpoint.plugin.elasticsearch.accessor;

import org.apache.http.HttpHost;

/**
 * Field added to the REST client: the hosts of its nodes, refreshed whenever its nodes are set.
 */
public interface HttpHostInfoAccessor {
    void _$PINPOINT$_setHttpHostInfo(HttpHost[] hosts);

    HttpHost[] _$PINPOINT$_getHttpHostInfo();
}
