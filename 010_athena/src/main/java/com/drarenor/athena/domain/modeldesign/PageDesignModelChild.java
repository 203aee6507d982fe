package com.drarenor.athena.domain.modeldesign;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A sub table (childModelId) of a main model (mainModelId) of a service; relationSource is "manual" or the
 * API model type, as the main model was made.
 */
@Data
@Document("pageDesignModelChild")
public class PageDesignModelChild {
    @Id
    private String objectId;
    private String mainModelId;
    private String childModelId;
    private String serviceCode;
    private String application;
    private String relationSource;
}
