package com.drarenor.athena.dto.action;

import com.drarenor.athena.constant.modelDriven.OperationEnum;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The inputs from which an action id or a service name of a model's generated API is made: the service, the table
 * (model), the operation, which of the two to make (type "actionId" or "serviceName"), the table type, the target
 * product and the script of the generator. The original API or service name, where one is bound already, and whether
 * the API is a business API are set apart.
 */
@Data
@NoArgsConstructor
public class ActionIdAutoGenerationDto {
    private String serviceCode;
    private String tableId;
    private OperationEnum operation;
    private String type;
    private String tableType;
    private String targetProd;
    private String scriptId;
    private String originalApiName;
    private String originalServiceName;
    /** callers switch it off for the model's own (bmd) APIs */
    private Boolean businessApi = Boolean.TRUE;

    public ActionIdAutoGenerationDto(String serviceCode, String tableId, OperationEnum operation, String type,
                                     String tableType, String targetProd, String scriptId) {
        this.serviceCode = serviceCode;
        this.tableId = tableId;
        this.operation = operation;
        this.type = type;
        this.tableType = tableType;
        this.targetProd = targetProd;
        this.scriptId = scriptId;
    }
}
