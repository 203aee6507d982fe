package com.drarenor.athena.domain.publish;

import com.drarenor.athena.domain.user.OperationUnit;

import java.util.List;

import lombok.Data;

/**
 * Publication of one module object (pkValue: e.g. a process id) to tenants: the deploy id, the
 * tenant users (JSON objects with tenantId) and the operation unit.
 */
@Data
public class ModulePublishParam {
    private String kmDeployId;
    private Object pkValue;
    private List<Object> tenantUsers;
    private OperationUnit eocInfo;
}
