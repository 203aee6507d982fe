package com.drarenor.athena.dto.individualApp;

import java.util.List;

import lombok.Data;

/**
 * Result of rolling back business objects: the failures and the model paths of the models
 * restored.
 */
@Data
public class BusinessObjectRollBackRespDto {
    private List<BusinessObjectRollBackFailedInfo> failedReasons;
    private List<AddBusinessResDto> modelPaths;
}
