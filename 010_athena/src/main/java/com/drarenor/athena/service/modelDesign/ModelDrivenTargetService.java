/*
 * Declares the binding operations: single and batch add, update, delete by object ids, and a list
 * per application.
 */
package com.drarenor.athena.service.modelDesign;

import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCodeBatchAdd;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCodeRequest;

import java.util.List;

/**
 * The backend service codes the model-driven applications are bound to.
 */
public interface ModelDrivenTargetService {

    ApplicationServiceCode serviceCodeAdd(ApplicationServiceCodeRequest request);

    /**
     * Batch add takes one application with several service codes in an
     * ApplicationServiceCodeBatchAdd.
     */
    void serviceCodeBatchAdd(ApplicationServiceCodeBatchAdd batchAdd);

    void serviceCodeUpdate(ApplicationServiceCodeRequest request);

    void serviceCodeDelete(List<String> objectIds);

    List<ApplicationServiceCode> serviceCodeQueryList(String application);
}
