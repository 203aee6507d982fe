/*
 * Describes one field of an action binding: its attr, the ids of its tags as a set of Longs,
 * extended tag info and display or edit flags; builder and constructors come from Lombok.
 */
package com.drarenor.athena.mongodb.domain.tag;

import com.drarenor.athena.neo4j.domain.tag.TagExtInfo;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Field {
    private String attr;
    private Boolean builtData;
    private Boolean custom;
    private Boolean editable;
    private List<TagExtInfo> extInfoList;
    private Set<Long> tags;
    private Integer templateOrTable;
    private Boolean templateOrder;
    private Boolean visible;
}
