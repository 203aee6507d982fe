/*
 * Request body for paged component queries, carrying page number and size, a required application,
 * a client type that defaults to PC, and an optional name and category filter.
 */
package com.drarenor.athena.dto.workbench;

import com.drarenor.athena.enums.workbench.ClientTypeEnum;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PageQueryComponentDTO {
    /**
     * 页码数
     */
    @Min(value = 1, message = "页码数不能低于1")
    private Integer pageNum;

    /**
     * 每页展示数量
     */
    @Min(value = 1, message = "每页展示数量不能小于1")
    private Integer pageSize;
    /**
     * 应用类型
     */
    @NotNull(message = "application不能为空")
    private String application;

    /**
     * Nulls.SKIP makes an explicit JSON null leave the PC default in place rather than overwrite
     * it.
     */
    @JsonSetter(nulls = Nulls.SKIP)
    private String clientType = ClientTypeEnum.PC.getVal();

    /**
     * 查询条件
     */
    private QueryCondition queryCondition;

    @Data
    public static class QueryCondition{
        /**
         * 组件名称
         */
        private String name;
        /**
         * 分类Id
         */
        private List<Integer> categories;
    }
}
