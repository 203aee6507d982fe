package com.drarenor.athena.dto.activity;

import com.drarenor.athena.domain.dsl.TmQueryAction;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class PageDesignGenerateLayoutRequest {
    /** The model the layout is generated from and its service. */
    private String modelCode;
    private String serviceCode;
    private String category;
    private List<String> dataSourceNames;
    private Map<String, TmQueryAction> dataSources;

}
