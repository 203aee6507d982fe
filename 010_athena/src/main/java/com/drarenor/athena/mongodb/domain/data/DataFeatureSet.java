/*
 * Set of features for one data code in an application. Each Feature holds just a code, and
 * equality skips MongoBaseDto's fields.
 */
package com.drarenor.athena.mongodb.domain.data;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class DataFeatureSet extends MongoBaseDto {
    private String adpStatus;
    private String application;
    private String code;
    private String dataCode;
    private List<Feature> features;
    @Id
    private String objectId;
    private String skillCode;
    private String templateId;
    private String tenantId;
}
