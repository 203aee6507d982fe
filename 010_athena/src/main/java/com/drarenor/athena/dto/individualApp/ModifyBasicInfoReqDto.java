/*
 * Request to edit an application's basic info: description, icon, translations and the tenants
 * that use it. The application is identified by code.
 */
package com.drarenor.athena.dto.individualApp;

import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ModifyBasicInfoReqDto {
    private String code;
    private String description;
    private String iconBgcolor;
    private String iconName;
    private Map<String, MultiLanguageDTO> lang;
    private List<TenantInfo> useTenantInfos;
}
