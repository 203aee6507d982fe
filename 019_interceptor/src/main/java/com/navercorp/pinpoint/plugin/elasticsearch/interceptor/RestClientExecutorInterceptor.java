/*
 * Traces calls to the Elasticsearch low-level REST client as span events. The constructor reads
 * the plugin config and resolves the charset used to parse request bodies. After the call,
 * doInAfterTrace records the API, the request size and index names taken from the endpoint, the
 * host list and any stored opType. It then records the response size as the result_bytes metric.
 * When client-event reporting is enabled, read requests whose top-level wildcard or regexp
 * patterns exceed the configured length threshold also raise an event.
 */
package com.navercorp.pinpoint.plugin.elasticsearch.interceptor;

import com.alibaba.middleware.common.fastjson.JSON;
import com.alibaba.middleware.common.fastjson.JSONObject;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;
import com.navercorp.pinpoint.common.arms.constants.CustomAnnotationConstants;
import com.navercorp.pinpoint.common.arms.constants.EnumRpcType;
import com.navercorp.pinpoint.common.util.ArrayUtils;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.elasticsearch.ElasticsearchConstants;
import com.navercorp.pinpoint.plugin.elasticsearch.ElasticsearchPluginConfig;
import com.navercorp.pinpoint.plugin.elasticsearch.accessor.HttpHostInfoAccessor;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

public class RestClientExecutorInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

    private final boolean reportClientEvent;
    private final String deserializationCharset;
    private final int abnormalSearchThreshold;
    /**
     * Set only in the constructor: the platform default when the configured name is null or cannot
     * be resolved, otherwise the named charset.
     */
    private Charset charset;

    public RestClientExecutorInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
        ElasticsearchPluginConfig elasticsearchPluginConfig = new ElasticsearchPluginConfig(traceContext.getProfilerConfig());
        reportClientEvent = elasticsearchPluginConfig.isReportClientEvent();
        deserializationCharset = elasticsearchPluginConfig.getDeserializationCharset();
        abnormalSearchThreshold = elasticsearchPluginConfig.getAbnormalSearchThreshold();
        // Charset.forName throws for illegal or unsupported names, and the catch keeps the
        // interceptor usable by falling back to the default.
        try {
            if (deserializationCharset == null) {
                charset = Charset.defaultCharset();
            } else {
                charset = Charset.forName(deserializationCharset);
            }
        } catch (Throwable t) {
            logger.warn("unsupported charset " + deserializationCharset);
            charset = Charset.defaultCharset();
        }
    }

    @Override
    protected void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {
        recorder.recordServiceType(ElasticsearchConstants.ELASTICSEARCH);
    }

    @Override
    protected void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {

        final MethodDescriptor methodDescriptor = getMethodDescriptor();
        recorder.recordApi(methodDescriptor);
        recordESInfo(recorder, args);
        if (reportClientEvent) {
            recordClientEvent(recorder, args);
        }

        recorder.recordDestinationId("ElasticSearch");

        // An endpoint is recorded only when the target exposes the host accessor; otherwise no
        // endpoint is recorded for the call.
        if (target instanceof HttpHostInfoAccessor) {
            HttpHost[] hosts = ((HttpHostInfoAccessor) target)._$PINPOINT$_getHttpHostInfo();
            recorder.recordEndPoint(mergeHostsAsEndooint(hosts));
        }

        // The opType attribute is read from the recorder's internal attributes, so nothing is
        // tagged unless it was stored there earlier.
        Object opType = recorder.getInternalAttribute("opType");
        if (opType != null) {
            recorder.addMetricTag(EnumRpcType.ELASTICSEARCH.getCode(), "opType", String.valueOf(opType));
            recorder.recordSqlInfo(String.valueOf(opType));
            recorder.recordAttribute(CustomAnnotationConstants.ES_OP_TYPE_ANNOTATION, String.valueOf(opType));
        }

        long size = 0;
        // The exact class name is compared before casting, so a subclass of Response is not
        // matched and is reported as 0 bytes.
        if (result != null && result.getClass().getName().equalsIgnoreCase("org.elasticsearch.client.Response")) {
            if (((Response) result).getEntity() != null) {
                // Per the HttpEntity contract, getContentLength is negative when the length is
                // unknown, and that value is recorded as is.
                size = ((Response) result).getEntity().getContentLength();
                recorder.addMetricValue(EnumRpcType.ELASTICSEARCH.getCode(), "result_bytes", size);
                recorder.recordAttribute(CustomAnnotationConstants.ES_RESPONSE_SIZE_ANNOTATION, String.valueOf(size));
            } else {
                recorder.addMetricValue(EnumRpcType.ELASTICSEARCH.getCode(), "result_bytes", 0L);
            }
        } else {
            recorder.addMetricValue(EnumRpcType.ELASTICSEARCH.getCode(), "result_bytes", 0L);
        }
    }

    /**
     * Joins non-null hosts as host:port, separated by commas. For example, hosts a:9200 and b:9201
     * give "a:9200,b:9201", while an empty array or all-null hosts give "".
     */
    private String mergeHostsAsEndooint(HttpHost[] hosts) {
        if (ArrayUtils.isEmpty(hosts)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (HttpHost host : hosts) {
            if (host != null) {
                sb.append(String.format("%s:%s,", host.getHostName(), host.getPort()));
            }
        }

        if (sb.length() > 0) {
            // Drops the trailing comma left by the last appended host.
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    private void recordESInfo(SpanEventRecorder recorder, Object[] args) {
        if (args.length == 0) {
            return;
        }
        String endPoint = null;
        HttpEntity httpEntity = null;

        // The Request-object form supplies both the endpoint and the entity. Any other argument
        // layout is read positionally, using args[1] as the endpoint and args[3] as the entity
        // when they have those types.
        if (args[0].getClass().getName().equalsIgnoreCase("org.elasticsearch.client.Request")) {
            endPoint = ((Request) args[0]).getEndpoint();
            httpEntity = ((Request) args[0]).getEntity();

        } else {
            if (args[1] != null && args[1] instanceof String) {
                endPoint = (String) args[1];
            }
            if (args[3] instanceof HttpEntity) {
                httpEntity = (HttpEntity) args[3];
            }
        }
        doRecordEsInfo(recorder, endPoint, httpEntity);
    }

    private void doRecordEsInfo(SpanEventRecorder recorder, String endpoint, HttpEntity httpEntity) {
        if (httpEntity != null) {
            long size = httpEntity.getContentLength();
            recorder.addMetricValue(EnumRpcType.ELASTICSEARCH.getCode(), "request_bytes", size);
            recorder.recordAttribute(CustomAnnotationConstants.ES_REQUEST_SIZE_ANNOTATION, String.valueOf(size));
        }

        // the first path segment of the endpoint holds the comma-separated index names
        if (StringUtils.isNotEmpty(endpoint) && endpoint.length() >= 2) {
            // The first character is treated as the leading slash. For example,
            // "/logs,metrics/_search" gives "logs,metrics/_search", so idx is 12 and indices is
            // "logs,metrics". An endpoint with no further slash, such as "/logs", gives -1 and
            // records nothing.
            int idx = endpoint.substring(1).indexOf("/");
            if (idx <= 0) {
                return;
            }
            String indices = endpoint.substring(1, idx + 1);
            // Paths whose first segment starts with an underscore, such as "/_cluster/health",
            // carry no index name and are skipped.
            if (indices.startsWith("_")) {
                return;
            }
            // Splitting the indices string gives the tableName tag a list, such as ["logs",
            // "metrics"].
            recorder.addMetricTag(EnumRpcType.ELASTICSEARCH.getCode(), "tableName", Arrays.asList(indices.split(",")));
            recorder.recordAttribute(CustomAnnotationConstants.ES_INDEX_NAME_ANNOTATION, indices);
        }
    }

    /**
     * Only the Request-object form is inspected, and only for read requests according to
     * isReadRequest.
     */
    private void recordClientEvent(SpanEventRecorder recorder, Object[] args) {
        if (args[0].getClass().getName().equalsIgnoreCase("org.elasticsearch.client.Request")) {
            try {
                String method = ((Request) args[0]).getMethod();
                String endPoint = ((Request) args[0]).getEndpoint();
                if (!isReadRequest(method, endPoint)) {
                    return;
                }
                HttpEntity httpEntity = ((Request) args[0]).getEntity();
                if (httpEntity != null) {
                    // A streaming or non-repeatable entity can be read only once, so parsing it
                    // here would consume the body before it is sent; such bodies are left alone.
                    if (httpEntity.isStreaming()) {
                        return;
                    }
                    if (!httpEntity.isRepeatable()) {
                        return;
                    }
                    InputStream is = httpEntity.getContent();
                    JSONObject jsonObject;
                    try {
                        jsonObject = JSON.parseObject(is, charset, JSONObject.class);
                    } finally {
                        // The stream is closed even when parsing fails. A repeatable entity
                        // returns fresh content on each getContent call, so the request body
                        // remains available.
                        is.close();
                    }
                    // Only wildcard and regexp directly under the top-level query are checked;
                    // patterns nested inside compound queries are not.
                    Object query = jsonObject.get("query");
                    if (query != null) {
                        if (query instanceof JSONObject) {
                            if (((JSONObject) query).containsKey("wildcard")) {
                                JSONObject wildcard = ((JSONObject) query).getJSONObject("wildcard");
                                check(recorder, wildcard);
                            }
                            if (((JSONObject) query).containsKey("regexp")) {
                                JSONObject regexp = ((JSONObject) query).getJSONObject("regexp");
                                check(recorder, regexp);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure, such as a non-JSON body or a non-object wildcard value, is only
                // logged, so the traced call is unaffected.
                logger.warn("report client event failed", t);
            }
        }
    }

    private void check(SpanEventRecorder recorder, JSONObject items) {
        // Handles both the shorthand form {"field": "pattern"} and the object form {"field":
        // {"value": "pattern"}}. Each field longer than the threshold raises its own event. For
        // example, with a threshold of 10, "abc*defghijkl" (13 characters) triggers one event.
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            if (entry.getValue() instanceof String) {
                if (((String) entry.getValue()).length() > abnormalSearchThreshold) {
                    JSONObject eventInfo = new JSONObject();
                    eventInfo.put("EsSearchString", entry.getValue());
                    recorder.addEvent("ACTIVE_TRACE_ES_LONG_FUZZY_QUERY", eventInfo);
                }
            } else if (entry.getValue() instanceof JSONObject) {
                Object value = ((JSONObject) entry.getValue()).get("value");
                // The length test is strict, so a pattern exactly as long as the threshold raises
                // no event.
                if (value != null && value.toString().length() > abnormalSearchThreshold) {
                    JSONObject eventInfo = new JSONObject();
                    eventInfo.put("EsSearchString", value.toString());
                    recorder.addEvent("ACTIVE_TRACE_ES_LONG_FUZZY_QUERY", eventInfo);
                }
            }
        }
    }

    private boolean isReadRequest(String method, String endPoint) {
        // GET and HEAD always count as reads. A null method falls through and returns false.
        if ("get".equalsIgnoreCase(method) || "head".equalsIgnoreCase(method)) {
            return true;
        } else if ("post".equalsIgnoreCase(method)) {
            // POST counts as a read only for the listed suffixes. For example, "/logs/_search" is
            // accepted but "/logs/_doc" is not. "/_search/scroll" needs its own check because it
            // does not end with "_search".
            if (endPoint != null && (endPoint.endsWith("_mget") || endPoint.endsWith("_search")
                || endPoint.endsWith("/_search/scroll") || endPoint.endsWith("/_msearch") || endPoint.endsWith("/_msearch/template")
                || endPoint.endsWith("_count"))) {
                return true;
            }
            return false;
        }

        return false;
    }
}
