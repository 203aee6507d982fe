/*
 * Identifies a form field by id and path for its permission settings.
 */
package com.drarenor.athena.domain.form;

import lombok.Data;

@Data
public class AuthField {
    private String fieldId;
    private String fieldPath;
}
