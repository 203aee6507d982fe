/*
 * Names shared by the Elasticsearch plugin: its service type, the interceptor scope of the
 * performRequest overloads, and the accessor added to RestClient.
 */
package com.navercorp.pinpoint.plugin.elasticsearch;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class ElasticsearchConstants {

    /**
     * The service type is terminal, records statistics and includes a destination id.
     */
    public static final ServiceType ELASTICSEARCH = ServiceTypeFactory.of(2200, "ELASTICSEARCH", "ElasticSearch",
            ServiceTypeProperty.TERMINAL, ServiceTypeProperty.RECORD_STATISTICS, ServiceTypeProperty.INCLUDE_DESTINATION_ID);

    public static final String REST_CLIENT_SCOPE = "ElasticsearchRestClient";

    public static final String HTTP_HOST_INFO_ACCESSOR = "com.navercorp.pinpoint.plugin.elasticsearch.accessor.HttpHostInfoAccessor";

    private ElasticsearchConstants() {
    }
}
