package com.drarenor.athena.dto.workbench.portal;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * The menu (template) of a work bench portal as the portal pages send and receive it.
 */
@Data
public class MenuDTO {
    private String id;
    private Integer menuDesignerId;
    private String templateName;
    private String templateDesc;
    private String clientType;
    private Integer systemMenuFlag;
    private String tenantId;
    private Map<String, MultiLanguageDTO<String>> lang;
    private String version;
}
