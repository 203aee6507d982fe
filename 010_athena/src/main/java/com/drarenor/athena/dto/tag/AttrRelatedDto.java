/*
 * Holds one attribute's tag association for a task: task, action and attribute identifiers, tag
 * ids and extra tag info, with Lombok accessors and constructors.
 */
package com.drarenor.athena.dto.tag;

import com.drarenor.athena.neo4j.domain.tag.TagExtInfo;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 屬性關聯
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttrRelatedDto {

    /**
     * Only taskCode is constrained: Bean Validation rejects null, empty or blank values when
     * validated.
     */
    @NotBlank
    private String taskCode;
    private String actionId;
    private String type;
    private Boolean openWindow;

    private String attrType;
    private String attr;
    /**
     * Being a Set, repeated tag ids collapse.
     */
    private Set<Long> tags;
    private String application;
    private String domain;

    private List<TagExtInfo> extInfoList;
}
