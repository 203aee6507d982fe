/*
 * Groups the field configurations that apply to the performer.
 */
package com.drarenor.athena.mongodb.domain.process;

import java.util.List;

import lombok.Data;

@Data
public class FieldConfigNode {
    private List<FieldConfig> performer;
}
