package com.drarenor.athena.domain.dsl.component.dsldetail;

import java.util.List;
import java.util.Map;
import lombok.Data;

/**
 * One tab of a tabs layout: its title (and the title in each locale) and the components it groups.
 */
@Data
public class DslLayoutTab {
    private String id;
    private Boolean isDefault;
    private String title;
    private Map<String, ?> lang;
    private List<Map<String, Object>> group;
}
