/*
 * Lombok data holder for a question and its keyed MultiLanguageDTO map.
 */
package com.drarenor.athena.agiledata.dto;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class Recommend {

    private String question;

    private Map<String, MultiLanguageDTO> lang;

}
