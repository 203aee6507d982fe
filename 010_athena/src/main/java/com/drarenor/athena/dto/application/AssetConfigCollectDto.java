/*
 * Groups asset instances under one asset type, with each instance recording its codes, name and
 * whether it is authorised.
 */
package com.drarenor.athena.dto.application;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class AssetConfigCollectDto {

    @Schema(description = "资产类型")
    private String assetType;

    @Schema(description = "资产实例")
    private List<AssetInstance> assetInstance;


    /**
     * callSuper=false makes equals and hashCode ignore inherited LanguageEntity fields. Being
     * non-static, each instance holds a reference to an enclosing AssetConfigCollectDto.
     */
    @EqualsAndHashCode(callSuper = false)
    @Data
    public class AssetInstance extends LanguageEntity {

        /**
         * 代码
         */
        private String code;

        private String resCode;

        /**
         * 名称
         */
        private String name;

        /**
         * 是否拥有该资源授权
         */
        @Schema(description = "是否授权")
        private Boolean authority;
    }
}
