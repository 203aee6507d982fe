package com.drarenor.athena.domain.pagedesign;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A permission (key) guarding an action of a page, and the components that call the action.
 */
@Data
public class ButtonPermissionDefinition {
    private String key;
    private String actionId;
    private String actionName;
    private Boolean isFromAthena;
    private List<ComponentData> refComponents;

    /**
     * A component of a page on a platform (PC, mobile); isCustomize marks an extension control.
     */
    @Data
    public static class ComponentData {
        private String componentId;
        private String componentName;
        private String pageCode;
        private String platform;
        private Boolean isCustomize;
        private Map<String, Object> lang;
    }
}
