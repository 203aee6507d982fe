/*
 * Maps a document of the MongoDB assetRelation collection that links an asset id to a business
 * code and type within an application, plus audit fields.
 */
package com.drarenor.athena.mongodb.domain.application;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "assetRelation")
@Data
public class AssetRelation {

    @Id
    private String objectId;

    /**
     * 资产id
     */
    private String assetId;

    /**
     * 关联id
     */
    private String bizCode;

    /**
     * 关联id对应的相关类型
     */
    private String bizType;



    /**
     * Takes the place of the Lombok setter: the value is looked up by code, so "ref" stores "ref",
     * while null or an unknown string such as "REF" throws IllegalArgumentException and leaves
     * type unchanged.
     */
    public void setType(String type){
        BelongTypeEnum enumValue = BelongTypeEnum.fromString(type);
        if(enumValue == null) {
            throw new IllegalArgumentException("当前type数据未找到对应枚举值");
        }
        this.type = enumValue.getType();
    }

    /**
     * 如ref, own....
     */
    private String type;


    /**
     * 应用id
     */
    private String application;


    /**
     * 默认版本
     */
    private String adpVersion;

    /**
     * 用户分支
     */
    private String userBranch;

    /**
     * 创建人
     */
    private String createBy;

    /**
     * 修改人
     */
    private String editBy;

    /**
     * 新增时间
     */
    private Date createDate;

    /**
     * 修改时间
     */
    private Date editDate;

    @AllArgsConstructor
    public enum BelongTypeEnum {
        REF_TYPE("ref", "引用"),
        OWN_TYPE("own", "自用");

        private String type;
        private String description;

        // 获取类型值
        public String getType() {
            return type;
        }

        // 根据类型值返回相应的枚举常量
        public static BelongTypeEnum fromString(String value) {
            for (BelongTypeEnum enumValue : BelongTypeEnum.values()) {
                if (enumValue.getType().equals(value)) {
                    return enumValue;
                }
            }
            return null;
        }
    }
}
