/*
 * Collects the business data of one object by kind. Each field holds wrappers typed only as the
 * base, so a reader casts to the kind the field name implies. Processes and projects also have
 * multi-version lists, and unversioned project data is kept by string key.
 */
package com.drarenor.athena.dto.businessData;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = false)
public class BusinessObjectDataDto extends BusinessDataDto {
    private List<BusinessDataDto> adTemplateBusinessDataDtoList;
    private BusinessDataDto businessDirBusinessDataDto;
    private List<BusinessDataDto> dataEntryBusinessDataDtoList;
    private List<BusinessDataDto> dataViewBusinessDataDtoList;
    private List<BusinessDataDto> eventBusinessDataDtoList;
    private List<BusinessDataDto> monitorRuleBusinessDataDtoList;
    private List<BusinessDataDto> pageDesignModelBusinessDataDtoList;
    private List<BusinessDataDto> processMainDataDtoList;
    private List<ProcessMultiVersionData> processMultiVersionDataList;
    private List<BusinessDataDto> projectMainDataDtoList;
    private List<ProjectMultiVersionData> projectMultiVersionDataList;
    private Map<String,BusinessDataDto> projectNoVersionDataMap;
}
