/*
 * Gives the runtime data source: the action and its parameter mappings, data keys, service, type,
 * title with translations, and attached actions.
 */
package com.drarenor.athena.domain.pageview.work;

import com.drarenor.athena.domain.pageview.Multilingual;
import com.drarenor.athena.domain.pageview.ParamMapping;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DataSourceWork {
    private String actionId;
    private List<ParamMapping> actionParams;
    private List<String> dataKeys;
    /**
     * Uses a primitive int, so an unset sequence reads as 0 rather than null.
     */
    private int sequence;
    private String serviceName;
    private String title;
    private String type;
    private String attachActions;
    private Map<String,Multilingual> language;
}
