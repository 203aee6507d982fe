/*
 * Describes the nodes of the business directory. Each constant has a type code, a Chinese display
 * name, a path prefix and a sub-path, and several nodes share a prefix and differ only in
 * sub-path.
 */
package com.drarenor.athena.constant.modelDriven;

/**
 * Nodes of the business directory: type, display name, path prefix and sub-path.
 */
public enum BusinessDirEnum {
    /**
     * BUSINESS and MODEL have an empty sub-path, so the prefix alone locates them.
     */
    BUSINESS("business", "业务", "/business/", ""),
    MODEL("model", "模型", "/model/", ""),
    /**
     * MODEL_DESIGN shares MODEL's /model/ prefix and adds /design as its sub-path.
     */
    MODEL_DESIGN("modelDesign", "模型设计", "/model/", "/design"),
    SERVICE("service", "服务", "/service/", "/service"),
    DATA_VIEW("dataView", "数据视图", "/dataView/", "/dataView"),
    EVENT("event", "事件", "/event/", "/event"),
    MONITOR("monitor", "监控", "/monitor/", "/monitor"),
    BUSINESS_PROCESS("businessProcess", "业务流程", "/process/", "/process"),
    /**
     * JOB has neither a path nor a sub-path, so both getters return null for it. Plain string
     * joining would put the text null into a path.
     */
    JOB("job", "作业", null, null),
    PAGE_DESIGN("pageDesign", "页面设计", "/pageDesign/", ""),
    /**
     * The data-entry nodes all sit under /pageDesign/ and differ by sub-path. The two browse nodes
     * share the name 浏览 and differ only in type and sub-path.
     */
    DATA_ENTRY_DESIGN("dataEntryDesign", "设计", "/pageDesign/", "/design"),
    DATA_ENTRY_BROWSE("dataEntryBrowse", "浏览", "/pageDesign/", "/browse"),
    DATA_ENTRY_BROWSE_FOR_API("dataEntryBrowseForApi", "浏览", "/pageDesign/", "/browseForApi"),
    DATA_ENTRY_EDIT("dataEntryEdit", "编辑", "/pageDesign/", "/edit"),
    DATA_ENTRY_RULE("dataEntryRule", "规则", "/pageDesign/", "/rule");

    private final String type;
    private final String name;
    private final String path;
    private final String subPath;

    BusinessDirEnum(String type, String name, String path, String subPath) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.subPath = subPath;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSubPath() {
        return subPath;
    }
}
