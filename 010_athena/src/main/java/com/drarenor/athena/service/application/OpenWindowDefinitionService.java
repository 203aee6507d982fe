package com.drarenor.athena.service.application;

import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;

import java.util.List;

/**
 * Open-window (dynamic dictionary) definitions, exchanged as parameter lists: one item per
 * property, its code the property name.
 */
public interface OpenWindowDefinitionService {

    /**
     * The definition of the key as parameter items (title in the locale where translated); null
     * when there is none.
     */
    List<ApplicationParamConfigDto> getOpenWindowDataByCode(String key, String locale);

    void deleteOpenWindowDataByCode(String key);

    /**
     * Stores the definition given by the parameter's items (the "key" item names it) for the
     * parameter's application, replacing the stored one of that key.
     */
    void saveOpenWindowData(ApplicationParam applicationParam);
}
