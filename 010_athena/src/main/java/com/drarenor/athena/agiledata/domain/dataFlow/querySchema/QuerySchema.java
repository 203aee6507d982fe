/*
 * Holds one query request as a mutable bean: the dimensions, measures, filter, sort fields,
 * computed fields, params and paging. Lombok generates accessors, equals, hashCode and toString,
 * and chained setters return the instance, so a whole query can be built in one expression.
 */
package com.drarenor.athena.agiledata.domain.dataFlow.querySchema;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * showType is a boxed Integer and can stay null, while dataType and distinct default to 0 and
 * false when never set.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class QuerySchema {

    // 查询ID
    private String queryId;

    // 结果类型
    private String resultType;

    // 展示类型
    private Integer showType;

    // 模型ID
    private String modelId;

    // 数据类型
    private int dataType;

    // 分页信息
    private Page page;

    // 是否去重
    private boolean distinct;

    // 维度列表
    private List<Dimension> dimensions;

    // 度量列表
    private List<Measure> measures;

    // 过滤条件
    private Filter filter;

    // 排序字段列表
    private List<SortField> sortFields;

    // 计算字段列表
    private List<ComputedField> computedFields;

    // 参数列表
    private List<Param> params;

    // 展示字段映射
    private JSONObject showFieldsMapping;

    //固定过滤项
    private List<Object> fixedConditions;
}
