package com.drarenor.athena.domain.dsl.component;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A data view entry of an index page layout, with the outlet it opens and its image.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IndexGroupComponent extends AbstractComponent {
    private Boolean isDefault;
    private Boolean isShow;
    private String targetId;
    private String url;
    private String pageCode;
    private String activityId;
    private IndexGroupComponent outletConfig;
    private String src;
    private String viewName;
    private IndexGroupComponent image;
    private String viewCode;
}
