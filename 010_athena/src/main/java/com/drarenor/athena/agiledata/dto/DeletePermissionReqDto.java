/*
 * Lombok data holder pairing a system and tenant with a list of module action entries.
 */
package com.drarenor.athena.agiledata.dto;

import java.util.List;

import lombok.Data;

@Data
public class DeletePermissionReqDto {
    private String sysId;
    private List<PermissionInfo> actions;
    private String tenantId;

    @Data
    public static class PermissionInfo {
        private String moduleId;
        private String actionId;
        /**
         * Boxed Boolean, so self stays null when left unset.
         */
        private Boolean self;
        private String tenantId;
    }
}
