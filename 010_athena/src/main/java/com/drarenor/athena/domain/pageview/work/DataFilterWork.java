/*
 * Gives the runtime form of a data filter, with its titles in a language map and the data source
 * names it covers.
 */
package com.drarenor.athena.domain.pageview.work;

import com.drarenor.athena.domain.pageview.Multilingual;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DataFilterWork {
    private String apiCondition;
    private String apiFilter;
    private String code;
    private String defaultFilter;
    private String applyTo;
    private String description;
    private String title;
    private Map<String, Multilingual> language;
    private List<String> dataSourceNames;
    private String rowSizeType;

    /**
     * Creates the list on the first call and returns this, so calls chain with the Lombok setters;
     * duplicate names are kept.
     */
    public DataFilterWork addDataSourceName(String dataSourceName) {
        if (dataSourceNames == null) {
            dataSourceNames = new ArrayList<>();
        }
        dataSourceNames.add(dataSourceName);
        return this;
    }
}
