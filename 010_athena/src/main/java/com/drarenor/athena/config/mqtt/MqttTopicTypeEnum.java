package com.drarenor.athena.config.mqtt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Who a notification goes to; code formats its MQTT topic from the notification topic prefix
 * and the tenant, user or "tenantId/userId".
 */
public enum MqttTopicTypeEnum {
    SYS("sys", "%s/sys%s"),
    TENANT("tenant", "%s/tenant/%s"),
    USER("user", "%s/user/%s"),
    TENANT_USER("tenantUser", "%s/tenantUser/%s");

    private final String type;
    private final String code;

    MqttTopicTypeEnum(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    /**
     * The topics a user of a tenant listens to, by topic type.
     */
    public static Map<String, String> getAllTopic(String prefix, String tenantId, String userId) {
        Map<String, String> topics = new LinkedHashMap<>();
        topics.put(SYS.type, String.format(SYS.code, prefix, ""));
        topics.put(TENANT.type, String.format(TENANT.code, prefix, tenantId));
        topics.put(USER.type, String.format(USER.code, prefix, userId));
        topics.put(TENANT_USER.type, String.format(TENANT_USER.code, prefix, tenantId + "/" + userId));
        return topics;
    }
}
