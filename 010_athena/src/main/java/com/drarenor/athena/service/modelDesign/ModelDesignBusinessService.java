package com.drarenor.athena.service.modelDesign;

import com.drarenor.athena.domain.modeldesign.PageDesignModel;

/**
 * Adds models of model-driven (teaching) applications through business objects.
 */
public interface ModelDesignBusinessService {

    /**
     * Adds the model as the main model of a new business object of its application.
     */
    void addBusinessByBcModel(PageDesignModel pageDesignModel, String token);
}
