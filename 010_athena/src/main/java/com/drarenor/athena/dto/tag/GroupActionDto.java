/*
 * Groups task actions under one label and its display name, created through the Lombok builder.
 */
package com.drarenor.athena.dto.tag;

import com.drarenor.athena.mongodb.domain.tag.TaskAction;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GroupActionDto {

    private String label;
    private String labelName;
    private List<TaskAction> actions;
}
