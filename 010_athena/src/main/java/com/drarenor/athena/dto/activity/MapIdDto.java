/*
 * Pairs an existing id with the id its copy gets.
 */
package com.drarenor.athena.dto.activity;

import lombok.Data;

@Data
public class MapIdDto {
    private String customId;
    private String oldId;
}
