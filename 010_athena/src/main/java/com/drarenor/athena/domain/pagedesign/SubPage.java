package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import java.util.List;
import java.util.Map;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A sub page of a page design or task page, kept under its parent page code and the kind of parent (comeFrom).
 */
@Data
@Document(collection = "subPage")
public class SubPage {
    private Boolean customComponentContainsFlag;
    private List<PageUIElement> pageUIElement;
    private String name;
    private List<CustomComponent> customComponents;
    private Map<String, MultiLanguageDTO> lang;
    private String dataViewCode;
    private String code;
    private String parentPageCode;
    private String application;
    private String comeFrom;
    private List<String> dataSourceNames;
    private Map<String, TmQueryAction> dataSources;
    private Boolean masterFromDataSourceName;
    private String tenantId;
}

