/*
 * Declares no fields, so @Data adds only equals, hashCode and toString.
 */
package com.drarenor.athena.asa.controller.scene.dto;

import lombok.Data;

@Data
public class SystemPromptDto {

}
