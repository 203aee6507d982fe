package com.drarenor.athena.utils.actionMetaData;

import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.dto.action.ActionIdAutoGenerationDto;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Names of a model's generated APIs: the service name is the service (or, on the production side,
 * the target product) in lower case with "-" as ".", the table with "_" as ".", and the operation
 * (list.get, detail.get, create, update...); the action id is "esp_" and the service name. A name
 * already bound to the API is kept.
 */
@Component
public class ActionMetaDataUtils {
    private static final String ACTION_ID = "actionId";
    private static final String ESP_PREFIX = "esp_";

    public String generateActionIdOrServiceName(ActionIdAutoGenerationDto dto, Model model) {
        boolean actionId = ACTION_ID.equals(dto.getType());
        String original = actionId ? dto.getOriginalApiName() : dto.getOriginalServiceName();
        if (StringUtils.isNotBlank(original)) {
            return original;
        }
        String service = StringUtils.isNotBlank(dto.getTargetProd()) ? dto.getTargetProd() : dto.getServiceCode();
        String table = StringUtils.isBlank(dto.getTableId()) && model != null ? model.getName() : dto.getTableId();
        String serviceName = service.toLowerCase().replaceAll("-", ".") + "." + table.replaceAll("_", ".") + "." + operationSuffix(dto.getOperation());
        return actionId ? ESP_PREFIX + serviceName : serviceName;
    }

    private String operationSuffix(OperationEnum operation) {
        switch (operation) {
            case GETLIST:
                return "list.get";
            case GET:
                return "detail.get";
            case DATA_GET:
                return "data.get";
            default:
                return operation.getCode();
        }
    }
}
