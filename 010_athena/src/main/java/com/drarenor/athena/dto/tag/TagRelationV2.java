/*
 * Has the same task and attribute fields as AttrRelatedDto, but holds a list of TagV2 objects
 * instead of tag ids.
 */
package com.drarenor.athena.dto.tag;

import com.drarenor.athena.neo4j.domain.tag.TagV2;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TagRelationV2 {

    private String taskCode;
    private String actionId;
    private String type;
    private Boolean openWindow;

    private String attrType;
    private String attr;
    private List<TagV2> tags;
    private String application;
    private String domain;
}
