/*
 * Mirrors a process as the tenant process list shows it. createFromProcess copies a Process into
 * it field by field, and the class holds no other logic. Because the fields match the entity one
 * to one, a field added to Process shows in the list only once it is added both here and in that
 * copy.
 */
package com.drarenor.athena.dto.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.process.Process;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * A process as the tenant process list shows it.
 */
@Data
public class ProcessResDto {
    private String objectId;
    private String processId;
    private String code;
    private String processName;
    private String description;
    private String triggerType;
    private Integer status;
    private String businessCode;
    private String businessName;
    private String application;
    private String tenantId;
    /**
     * Boolean rather than boolean, so an unset publish state stays null instead of becoming false.
     */
    private Boolean publishFlag;
    private Map<String, MultiLanguageDTO> lang;
    private String editBy;
    private Date editDate;

    /**
     * Copies all fifteen fields under the same names, and process must be non-null. Nothing is
     * defaulted or converted, so any value the process returns as null, such as publishFlag or
     * editDate, stays null in the result.
     */
    public static ProcessResDto createFromProcess(Process process) {
        ProcessResDto dto = new ProcessResDto();
        dto.setObjectId(process.getObjectId());
        dto.setProcessId(process.getProcessId());
        dto.setCode(process.getCode());
        dto.setProcessName(process.getProcessName());
        dto.setDescription(process.getDescription());
        dto.setTriggerType(process.getTriggerType());
        dto.setStatus(process.getStatus());
        dto.setBusinessCode(process.getBusinessCode());
        dto.setBusinessName(process.getBusinessName());
        dto.setApplication(process.getApplication());
        dto.setTenantId(process.getTenantId());
        dto.setPublishFlag(process.getPublishFlag());
        dto.setLang(process.getLang());
        dto.setEditBy(process.getEditBy());
        dto.setEditDate(process.getEditDate());
        return dto;
    }
}
