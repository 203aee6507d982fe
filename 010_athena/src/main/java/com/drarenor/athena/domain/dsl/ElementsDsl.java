package com.drarenor.athena.domain.dsl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONArray;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * With chain enabled, Lombok setters return this, so calls such as setHooks(x).setIsCustomize(y)
 * can be chained. The lists start empty, but systemHooks and isCustomize start null, and any list
 * can still be set to null.
 */
@Data
@Accessors(chain = true)
public class ElementsDsl {
    /**
     * 卡片操作列
     */
    private List<Object> operations = new ArrayList<>();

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
    private List<TmAction> submitActions = new ArrayList<>();

    /**
     * 表单元件信息
     */
    private List<AbstractComponent> layout = new ArrayList<>();


    /**
     * 列表设置信息
     */
    private List<Map<String, Object>> gridSettings = new ArrayList<>();

    /**
     * 配置的hooks
     */
    private List<Map<String, Object>> hooks = new ArrayList<>();

    /**
     * system hooks
     */
    private JSONArray systemHooks;

    /**
     * 是否是自定义页面；
     */
    private Boolean isCustomize;

    /**
     * Because operations starts as an empty list, the first call replaces it with a new ArrayList;
     * later calls add to that same list.
     */
    public void addOperation(Object op){
        // Null and empty are treated alike here: a list passed to setOperations while empty is
        // swapped out, and the caller's list stays unchanged.
        if(CollUtil.isEmpty(this.operations)){
            this.operations=new ArrayList<>();
        }
        this.operations.add(op);
    }

    /**
     * A null ops makes addAll throw NullPointerException. An empty ops adds nothing, but it may
     * still swap in a fresh list.
     */
    public void addOperations(List<Object> ops){
        if(CollUtil.isEmpty(this.operations)){
            this.operations=new ArrayList<>();
        }
        this.operations.addAll(ops);

    }
}
