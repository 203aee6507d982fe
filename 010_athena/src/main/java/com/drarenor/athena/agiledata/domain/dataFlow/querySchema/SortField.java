/*
 * Holds one sort entry of a query: the field, its order and an optional custom ordering list, with
 * Lombok-generated chained setters.
 */
package com.drarenor.athena.agiledata.domain.dataFlow.querySchema;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SortField {
    private String field;        // 字段名称
    private String order;        // 排序顺序
    private List<String> orderCustom;  // 自定义排序
}
