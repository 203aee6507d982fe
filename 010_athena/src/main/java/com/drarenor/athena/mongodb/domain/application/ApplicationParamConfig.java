/*
 * Mongo document of the applicationParamConfig collection describing how one parameter field
 * behaves on a form. It extends LanguageEntity, but equality and hashCode skip the parent's fields
 * because callSuper is false.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.dto.application.ArrayInputLangFormDto;
import com.drarenor.athena.dto.application.LanguageEntity;
import com.drarenor.athena.dto.application.SelectOptionsDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored configuration of an application parameter field (code); its properties are copied into
 * ApplicationParamConfigDto, the select options picked from optionsMap by parameter or scene
 * category.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "applicationParamConfig")
public class ApplicationParamConfig extends LanguageEntity {
    @Id
    private String objectId;
    private String code;
    private String name;
    private String displayType;
    private Boolean required;
    private Integer maxlength;
    private Boolean readOnly;
    private Integer sequence;
    private String tip;
    /**
     * Typed Object, so a default of any JSON type can be stored.
     */
    private Object defaultValue;
    private Boolean needLang;
    private Map<String, List<SelectOptionsDto>> optionsMap;
    private List<ArrayInputLangFormDto> arrayInputForm;
    /**
     * Raw List values, so the element types are not checked at compile time.
     */
    private Map<String, List> displayControl;
    private Map<String, Object> disableAndClear;
    private Map<String, Object> showTip;
    private List<String> modifyDisabled;
    private Boolean hidden;
    private Boolean breakWord;
}
