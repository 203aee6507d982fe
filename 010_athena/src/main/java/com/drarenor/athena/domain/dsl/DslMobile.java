package com.drarenor.athena.domain.dsl;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.OperateTemplateRelate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over all fields. Only style, rules and
 * hooks start as empty collections; operations and every other field stay null until set, so
 * readers must handle null.
 */
@Data
public class DslMobile {

    /**
     * 单据维护的数据源，必填项
     * DslDataSourceDTO  select requirement
     * retatTargetDataSourceDTO  repeat requirement
     * manualdataSourceDTO manual requirement
     * codeDataSourceDTO programming requirement
     */
    private Map<String, TmQueryAction> dataSources;

    /**
     * 卡片操作列，自定义按钮时，必填项
     */
    private List<Object> operations;

    /**
     * 单据的提交类型，non-disposable、disposable单据时，必填项；"create":直接新增一条数据，"submitWithConfirm":需确认后新增一条数据
     */
    private Object submitType;

    /**
     * 单据默认的提交按钮提交的数据，如果设置submitType为disposable单据来填写；
     * {
     *         "actionParamsMapping": "TmActionMapperResult",
     *         "actionName": "repeatAction",
     *         "actionType": "SERVICE",
     *         "alias": "repeat",
     *         "source": "",
     *         "followValue": {},
     *         "each": "",
     *         "dataMappingNodes": [
     *           {
     *             "paramsMappingType": "NORMAL",
     *             "sourceValue": "/userInput/title",
     *             "targetValue": "/selectedData/@{primaryKey}/subject",
     *             "tmTargetValueType": "",
     *             "tmCurrentSourceName": "",
     *             "repeatConfig": {
     *               "iterationType": "",
     *               "dataSourceAlias": "",
     *               "selectedValues": "",
     *               "relatedFieldName": "",
     *               "relatedFieldValue": "",
     *               "iterationField": "",
     *               "label": "",
     *               "value": "",
     *               "displayFormat": ""
     *             }
     *           },
     *           {
     *             "paramsMappingType": "NORMAL_EX",
     *             "sourceValue": "attachment",
     *             "targetValue": "/TmMappingSourceResult/date-picker/status",
     *             "tmTargetValueType": "",
     *             "tmCurrentSourceName": "",
     *             "repeatConfig": {
     *               "iterationType": "",
     *               "dataSourceAlias": "",
     *               "selectedValues": "",
     *               "relatedFieldName": "",
     *               "relatedFieldValue": "",
     *               "iterationField": "",
     *               "label": "",
     *               "value": "",
     *               "displayFormat": ""
     *             },
     *             "paramsMappingInfo": {
     *               "type": "",
     *               "extraInfo": "attachment",
     *               "originMapping": ""
     *             }
     *           }
     *         ]
     *       },
     * @see TmAction
     * @note targetValue is mainAction payload json path;
     * */
    private List<TmAction> submitActions;

    /**
     * 栏位设计的信息，必填项；栏位需求与 台账、map 类型录入交互可拆分 存储
     * 栏位编辑的信息主要包括：数据源+栏位的下钻
     */
    private List<Map<String, Object>> layout;

    /**
     * 样式设计的信息，必填项；样式需求与 台账、map 类型录入交互可拆分存储
     */
    private Map<String, Object> style = new HashMap<>();

    /**
     * 规则设计的信息，必填项；规则需求与 台账、map 类型录入交互可拆分存储
     */
    private List<Map<String, Object>> rules = new ArrayList<>();

    /**
     * hooks配置的信息，必填项；hooks设计与 台账、map 类型录入交互可拆分存储
     */
    private List<Map<String, Object>> hooks = new ArrayList<>();

    /**
     * 列表是否分页，非必填项；
     */
    private Boolean enablePaging;

    /**
     * 是否是自定义页面（即是否使用页面DSL）；
     */
    private Boolean isCustomize;

    /**
     * 当前页面的dataView相关的历史信息(pageId, input, output, filterLogical, pageSize)；
     */
    private List<DataView> dataViewQuerys;

    /**
     * 当前页面数据源集合(列表)的关键栏位(列表)设置，包括标题，排序，小卡片，大卡片，等；
     */
    private List<Map<String, Object>> gridSettings;

    /**
     * 数据源别名记录，用于磨具配置时添加；
     */
    private List<String> dataSourceNames;
    /**
     * 用于判断读取数据的时候主单数据源是来自于哪个dataSourceName;
     */
    private Boolean masterFromDataSourceName;

    /**
     * 自定义操作列的关系；
     */
    private List<OperateTemplateRelate> operateCustomTemplateRelates;

    /**
     * Appends one entry, creating the list first when needed. No check is made on op, so a null op
     * is stored as an element.
     */
    public void addOperation(Object op){
        // A null or empty list is replaced by a fresh ArrayList, so an empty list passed to
        // setOperations is dropped and never sees the addition. A non-empty one is changed in
        // place, and add throws if that list is unmodifiable.
        if(CollUtil.isEmpty(this.operations)){
            this.operations=new ArrayList<>();
        }
        this.operations.add(op);
    }

    /**
     * Appends every entry of ops in order. A null ops makes addAll throw NullPointerException,
     * possibly after operations was already replaced. An empty ops still leaves operations as an
     * empty list rather than null.
     */
    public void addOperations(List<Object> ops){
        if(CollUtil.isEmpty(this.operations)){
            this.operations=new ArrayList<>();
        }
        this.operations.addAll(ops);

    }

}
