/*
 * Builds the transfer form of a custom component for one application, using the component's name
 * as its text in every language.
 */
package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.application.Application;
import java.util.HashMap;
import java.util.Map;
import lombok.Data;

@Data
public class CustomComponentDTO {
    private String name;
    private String application;
    private Map<String, MultiLanguageDTO> lang;

    /**
     * Copies the name and the application's code; both arguments must be non-null, as each is
     * dereferenced.
     */
    public static CustomComponentDTO create(CustomComponent customComponent, Application application) {
        CustomComponentDTO dto = new CustomComponentDTO();
        dto.setName(customComponent.getName());
        dto.setApplication(application.getCode());
        MultiLanguageDTO name = new MultiLanguageDTO();
        name.setZh_CN(customComponent.getName());
        name.setZh_TW(customComponent.getName());
        name.setEn_US(customComponent.getName());
        // A fresh map per call holds the name under the key "name", e.g. a component "Chart" gets
        // zh_CN, zh_TW and en_US all "Chart".
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        lang.put("name", name);
        dto.setLang(lang);
        return dto;
    }
}
