package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.mongodb.MongoBaseDto;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The elements (layout, operations, submit actions ...) of one page of a page design, linked to the page design by
 * activityId; pageCode names the page (e.g. browse-page, edit-page, basic-data, sub-page).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Document(collection = "pageUIElement")
public class PageUIElement extends MongoBaseDto {
    @Id
    private String objectId;
    private String code;
    private String pageCode;
    private ElementsDsl elements;
    private String activityId;
    private String application;
    private String atdpUniqueId;
    private String skillCode;
    private String tenantId;
}
