package com.drarenor.athena.dto.action;

import com.drarenor.athena.mongodb.domain.action.ActionMetaData;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * One action of an action list: its id, name in the caller's locale, label, service and application, and (where the
 * caller fills them) the fields its response creates.
 */
@Data
public class FindActionsResDto {
    private String actionId;
    private String actionName;
    private String label;
    private String serviceName;
    private String application;
    private List<ApiDataFieldMetadataDTO> createFields;

    /**
     * The list entry of a stored or platform action; for zh_TW the zh_TW name is shown where the action has one.
     */
    public static FindActionsResDto create(ActionMetaData actionMetaData, String locale) {
        FindActionsResDto dto = new FindActionsResDto();
        dto.setActionId(actionMetaData.getActionId());
        dto.setActionName("zh_TW".equals(locale) && StringUtils.isNotEmpty(actionMetaData.getActionName_tw())
                ? actionMetaData.getActionName_tw() : actionMetaData.getActionName());
        dto.setLabel(actionMetaData.getLabel());
        dto.setServiceName(actionMetaData.getServiceName());
        dto.setApplication(actionMetaData.getApplication());
        return dto;
    }
}
