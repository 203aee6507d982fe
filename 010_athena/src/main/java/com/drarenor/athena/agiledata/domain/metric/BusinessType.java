package com.drarenor.athena.agiledata.domain.metric;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Equality and hash code use only the fields declared here and ignore those inherited from
 * MongoBaseDto. Setters return this, so calls can be chained.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@Document(collection = "agiledata_business_type")
public class BusinessType extends MongoBaseDto {

    /**
     * This maps to the document's _id, so objectId, not code, is the stored key.
     */
    @Id
    private String objectId;
    private String appCode;
    private String tenantId;

    /**
     * business property ID
     */
    private String code;
    private String name;
    private String showType;
    /**
     * base processed table bucket
     */
    private String source;
    /**
     * business property description/ means calculation description
     */
    private String description;
    /**
     * number of decimal places shown on the page
     */
    private Integer decimal;
    /**
     * rule for showing decimals, e.g. rounding or truncation
     */
    private String decimalRule;
    private String dataUnit;

    /**
     * 是否可重复
     */
    private Boolean isRepeat;

    private Map<String, MultiLanguageDTO> lang;
}
