/*
 * Binds one action attribute to a list of tag ids; Lombok adds a builder and both constructors.
 */
package com.drarenor.athena.dto.tag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 标签绑定信息
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Binding {

    private String actionId;
    private String type;
    private String attr;
    private List<Long> tagIds ;
}
