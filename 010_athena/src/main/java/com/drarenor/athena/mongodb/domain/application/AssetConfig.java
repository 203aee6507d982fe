/*
 * Maps documents in the MongoDB "assetConfig" collection, pairing an asset category and a numeric
 * application type with a nested IAM configuration whose accessors Lombok generates.
 */
package com.drarenor.athena.mongodb.domain.application;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 应用资产类型配置
 */
@Data
@Document(collection = "assetConfig")
public class AssetConfig {

    /**
     * 数字资产类型配置 唯一码
     */
    @Id
    private String objectId;

    /**
     * 资产大类
     */
    private String assetType;

    /**
     * 应用类型
     */
    private Integer appType;

    /**
     * iam类应用配置
     */
    private IamConfig iamConfig;

    /**
     * IamConfig 存储着应用的module信息
     */
    @Data
    public static class IamConfig {
        private Module module;
    }

}
