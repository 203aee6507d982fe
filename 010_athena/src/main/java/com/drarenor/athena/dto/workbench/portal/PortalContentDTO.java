/*
 * Lombok @Data carrier for one content item inside a portal: its ids, numeric type codes, carousel
 * settings, a free-form config map and per-language names keyed by string.
 */
package com.drarenor.athena.dto.workbench.portal;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.workBench.PortalContentCarousel;

import java.util.Map;

import lombok.Data;

@Data
public class PortalContentDTO {

    private String id;
    private String application;
    private String parentId;
    private String contentId;

    private Integer contentType;
    private Integer dataType;

    private String contentName;

    private String contentUuid;
    private PortalContentCarousel carouselInfo;

    /**
     * Untyped map, so no key or value shape is checked when it is bound.
     */
    private Map<String, Object> contentConfig;
    private Integer isNameShow;

    private Map<String, MultiLanguageDTO<String>> lang;
}
