package com.drarenor.athena.utils.model;

import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The index (home) page of a page design: one DATA_QUERY component listing the page's data views,
 * each opening its own sub page, fed by the data source "{page code}_index".
 */
public class PageDesignUtils {
    private static final String INDEX_SUFFIX = "_index";
    private static final String INDEX_ACTION_ID = "esp_modeldriven.commons.eai.dataview.get";
    private static final String ESP_PREFIX = "esp_";

    /**
     * The DATA_QUERY component: one group entry per data source (schema = the data source's name,
     * subPageCode = the sub page of its action), laid out in the given direction.
     */
    public static List<AbstractComponent> getIndexLayout(String pageDesignCode, Map<String, TmQueryAction> dataSources,
                                                         Map<String, String> actionSubPageMap, String direction) {
        List<Map<String, Object>> group = new ArrayList<>();
        if (dataSources != null) {
            dataSources.forEach((name, tmQueryAction) -> {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", UUID.randomUUID().toString());
                item.put("schema", name);
                item.put("title", tmQueryAction.getTitle());
                item.put("lang", tmQueryAction.getLang());
                item.put("subPageCode", actionSubPageMap.get(tmQueryAction.getActionId()));
                group.add(item);
            });
        }
        AbstractComponent dataQuery = new AbstractComponent();
        dataQuery.setId(UUID.randomUUID().toString());
        dataQuery.setType("DATA_QUERY");
        dataQuery.setSchema(pageDesignCode + INDEX_SUFFIX);
        dataQuery.setGroup(group);
        dataQuery.getProperties().put("direction", direction);
        List<AbstractComponent> layout = new ArrayList<>();
        layout.add(dataQuery);
        return layout;
    }

    /**
     * The index data source of a page: the total of every data view of the page's product.
     */
    public static Map<String, TmQueryAction> generateIndexDataSource(String pageDesignCode, String serviceCode) {
        Map<String, Object> paras = new HashMap<>();
        paras.put("type", "total");
        paras.put("serviceCode", serviceCode);
        return indexDataSource(pageDesignCode, paras);
    }

    /**
     * The index data source of a page giving its rows (no view groups configured).
     */
    public static Map<String, TmQueryAction> generateIndexRowDataDataSource(String pageDesignCode) {
        Map<String, Object> paras = new HashMap<>();
        paras.put("type", "row");
        return indexDataSource(pageDesignCode, paras);
    }

    private static Map<String, TmQueryAction> indexDataSource(String pageDesignCode, Map<String, Object> paras) {
        TmQueryAction tmQueryAction = new TmQueryAction();
        tmQueryAction.setActionId(INDEX_ACTION_ID);
        tmQueryAction.setServiceName(INDEX_ACTION_ID.substring(ESP_PREFIX.length()));
        tmQueryAction.setType("ESP");
        tmQueryAction.setParas(paras);
        Map<String, TmQueryAction> dataSources = new HashMap<>();
        dataSources.put(pageDesignCode + INDEX_SUFFIX, tmQueryAction);
        return dataSources;
    }
}
