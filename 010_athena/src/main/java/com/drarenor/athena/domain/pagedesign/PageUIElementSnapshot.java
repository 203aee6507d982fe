package com.drarenor.athena.domain.pagedesign;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A page element kept with a skill template (templateId).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Document(collection = "pageUIElementSnapshot")
public class PageUIElementSnapshot extends PageUIElement {
    private String templateId;
}
