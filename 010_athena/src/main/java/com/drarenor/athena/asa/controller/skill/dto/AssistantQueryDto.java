/*
 * Query input holding one application value as text.
 */
package com.drarenor.athena.asa.controller.skill.dto;

import lombok.Data;

@Data
public class AssistantQueryDto {
    private String application;
}
