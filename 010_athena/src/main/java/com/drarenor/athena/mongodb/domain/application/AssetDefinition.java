/*
 * Mongo document of the assetDefinition collection; equality skips MongoBaseDto's fields. It
 * carries a status constant and a type enum whose code strings are meant to be compared with the
 * status and type fields.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An asset published from an application (e.g. a DTD): who may see it (openRange all / curTenant /
 * tenant with tenantInfos) and whether it can be referenced or copied.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "assetDefinition")
public class AssetDefinition extends MongoBaseDto {
    /**
     * A boxed Integer; compare it with status using equals, since both sides are objects.
     */
    public static final Integer AVAILABLE_STATUS = 1;

    @Id
    private String objectId;
    /**
     * Kept apart from objectId, which is the Mongo _id.
     */
    private String assetId;
    private String code;
    private String type;
    private String application;
    private String adpTenantId;
    private String assetName;
    private String assetDesc;
    private String source;
    private Map<String, MultiLanguageDTO> lang;
    private Integer status;
    private String openRange;
    private List<TenantInfo> tenantInfos;
    private Boolean canReference;
    private Boolean canCopy;
    private String publisherName;

    public enum AssetTypeEnum {
        /**
         * DTD is the only constant, and its code equals its name, so getCode() and name() give the
         * same text.
         */
        DTD("DTD");

        private final String code;

        AssetTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
