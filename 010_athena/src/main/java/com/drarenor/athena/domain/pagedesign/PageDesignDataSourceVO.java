/*
 * Groups query actions into index, page and detail scopes; each scope pairs a string-keyed map of
 * TmQueryAction with its single name or list of names.
 */
package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.domain.dsl.TmQueryAction;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PageDesignDataSourceVO {

    private Map<String,TmQueryAction> indexDataSource;

    private String indexDataSourceName;

    private Map<String,TmQueryAction> pageDataSources;

    private List<String> pageDataSourceNames;

    private Map<String,TmQueryAction> detailDataSources;

    private List<String> detailDataSourceNames;
}
