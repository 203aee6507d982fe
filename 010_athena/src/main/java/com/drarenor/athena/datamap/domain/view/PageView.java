package com.drarenor.athena.datamap.domain.view;

import java.util.Map;

import lombok.Data;

/**
 * A page of the data map: its data sources by name, each a map with the actionId and title it is read with.
 */
@Data
public class PageView {
    private String code;
    private Map<String, Object> dataSources;
}
