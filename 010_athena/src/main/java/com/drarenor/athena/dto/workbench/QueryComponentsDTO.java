/*
 * Filter for listing components by name, required application, client type and business category
 * and sub-category ids, with Lombok adding a builder and both constructors.
 */
package com.drarenor.athena.dto.workbench;

import com.drarenor.athena.enums.workbench.ClientTypeEnum;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class QueryComponentsDTO {
    /**
     * 组件名称
     */
    private String name;

    /**
     * 应用类型
     */
    @NotNull(message = "application不能为空")
    private String application;

    /**
     * An explicit JSON null is skipped, so deserialized requests keep PC as the client type.
     */
    @JsonSetter(nulls = Nulls.SKIP)
    private String clientType = ClientTypeEnum.PC.getVal();

    /**
     * 业务分类
     */
    private List<Integer> categories;
    /**
     * 业务细分类
     */
    private List<Integer> subCategories;
}
