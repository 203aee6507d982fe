/*
 * Input to reuse: a model code and the corpus type as text.
 */
package com.drarenor.athena.asa.controller.model.dto;

import lombok.Data;

@Data
public class ReuseDto {
    private String corpusType;
    private String modelCode;
}
