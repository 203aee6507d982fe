package com.drarenor.athena.domain.dsl.component;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FormComponent {
    private String dataType;
    private String direction;
    private List<Map<String,Object>> group;
    private String id;
    private Boolean important;
    private Map<String,MultiLanguageDTO> lang;
    private String schema;
    private List<Map<String,Object>> slots;
    private String title;
    private String type;
}
