package com.drarenor.athena.domain.modeldesign.dateview;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * A field shown on the mobile view of a data view: the column, its type, its titles and how it is shown
 * (field_dsl: type MAINTITLE/SUBTITLE/..., editable, hidden, setting).
 */
@Data
public class FieldInfoMobile {
    private String data_name;
    private String data_type;
    private Map<String, Object> field_dsl;
    private Map<String, MultiLanguageDTO> lang;
}
