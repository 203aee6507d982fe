/*
 * Response object describing an asset, built from an Asset entity by the static create factory,
 * which copies same-named properties onto a fresh instance.
 */
package com.drarenor.athena.dto.asset;

import com.drarenor.athena.mongodb.domain.application.Asset;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

@Data
@NoArgsConstructor
public class AssetInfoResDto {
    @Schema(description = "id")
    private String objectId;

    @Schema(description = "资产id")
    private String assetId;

    @Schema(description = "业务code")
    private String code;

    @Schema(description = "归属应用")
    private String application;

    @Schema(description = "版本号")
    private String adpVersion;

    @Schema(description = "备注序列号")
    private Integer adpRemarkNumber;

    @Schema(description = "分支")
    private String sourceBranch;

    @Schema(description = "资产状态|draft-草稿，effect-生效")
    private String adpStatus;

    public static AssetInfoResDto create(Asset asset) {
        AssetInfoResDto assetInfoResDto = new AssetInfoResDto();
        // Spring copies each readable Asset property onto the writable DTO property with the same
        // name and an assignable type; any DTO field without such a match stays null.
        BeanUtils.copyProperties(asset, assetInfoResDto);
        return assetInfoResDto;
    }
}
