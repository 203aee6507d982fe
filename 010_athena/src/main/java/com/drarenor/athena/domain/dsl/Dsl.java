/*
 * Mutable bean describing a page in the DSL: named query data sources, operations, submit actions,
 * layout components, style, rules, paging flags and data-view aliases. Lombok generates getters,
 * setters, equals, hashCode and toString, and with chain=true each setter returns this so calls
 * can be chained. style, rules and groupSchemaList start as empty collections; every other field
 * starts null.
 */
package com.drarenor.athena.domain.dsl;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.OperateTemplateRelate;
import com.drarenor.athena.domain.pagedesign.PageUIElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Dsl {
    private Map<String, TmQueryAction> dataSources;

    private List<Object> operations;

    private Object submitType;

    private List<TmAction> submitActions;


    private List<AbstractComponent> layout;

    private Map<String, Object> style = new HashMap<>();

    private List<Map<String, Object>> rules = new ArrayList<>();

    private Boolean enablePaging;

    private Boolean isCustomize;

    /**
     * 用于配置datasource的querys数组字段对应的模型字段的别名信息，前端拼接上问号?fieldName后请求get接口可获取对应模型字段中文名
     */
    private List<DataView> dataViewQuerys;

    private List<Map<String, Object>> gridSettings;

    private List<Map<String, Object>> hooks;

    /**
     * 新增方法生成的单据唯一类型dataSourceName
     */
    private String dataSourceName;

    /**
     * Dsl源数据源可能有多个projection情况，所以新增数组方式单据唯一类型dataSourceName
     */
    private List<String> dataSourceNames;

    private List<OperateTemplateRelate> operateCustomTemplateRelates;

    private PageUIElement indexPageUIElement;

    private Map<String, TmQueryAction> indexDataSources;

    /**
     * grid分组的schema集合
     */
    private List<String> groupSchemaList = new ArrayList<>();

    /**
     * Creates the list lazily: a null or empty operations list is replaced by a fresh ArrayList
     * before adding, so the first call on a new Dsl works.
     */
    public void addOperation(Object operation){
        if(CollUtil.isEmpty(operations)){
            this.operations = new ArrayList<>();
        }

        this.operations.add(operation);
    }

    /**
     * Appends every given item to operations, creating the list as addOperation does; the argument
     * must be non-null because addAll is called on it.
     */
    public void addOperations(List<Object> operations){
        if(CollUtil.isEmpty(this.operations)){
            this.operations = new ArrayList<>();
        }

        this.operations.addAll(operations);
    }

}
