package com.drarenor.athena.service.component;

import com.drarenor.athena.mongodb.domain.component.ComponentStructuredList;

/**
 * The structured component lists (a mechanism's principles, their details and parameters).
 */
public interface ComponentService {
    ComponentStructuredList getComponentStructuredListByMechanismCode(String mechanismCode);

    /**
     * Stores the list as the one of its mechanism, in place of the list stored before.
     */
    void saveComponentStructuredList(ComponentStructuredList componentStructuredList);
}
