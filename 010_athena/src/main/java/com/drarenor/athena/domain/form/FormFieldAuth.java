/*
 * The permission of one form field: whether it is disabled, editable or hidden, with the field and
 * its localized name.
 */
package com.drarenor.athena.domain.form;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import lombok.Data;

@Data
public class FormFieldAuth {
    private Boolean disabled;
    private Boolean editable;
    private AuthField field;
    private MultiLanguageDTO fieldName;
    private Boolean hide;
}
