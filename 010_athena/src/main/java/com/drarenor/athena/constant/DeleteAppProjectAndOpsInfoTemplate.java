package com.drarenor.athena.constant;

/**
 * Answers of the developer platform when an application's deployment projects and operation
 * records are deleted, with the log text of each: the platform had nothing to clean, or cleaned
 * at once (any other code than these and 200, "accepted, poll for the result", is a failure).
 */
public enum DeleteAppProjectAndOpsInfoTemplate {
    NO_NEED_CLEAN(201, "租户%s的应用%s没有需要清理的部署专案"),
    CLEAN_SUCCESS(202, "租户%s的应用%s的部署专案已清理完成");

    private final int code;
    private final String template;

    DeleteAppProjectAndOpsInfoTemplate(int code, String template) {
        this.code = code;
        this.template = template;
    }

    public int getCode() {
        return code;
    }

    public String format(String tenantId, String applicationCode) {
        return String.format(template, tenantId, applicationCode);
    }
}
