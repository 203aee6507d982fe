/*
 * A form table's name and fields, with child tables nesting recursively.
 */
package com.drarenor.athena.domain.form;

import java.util.List;
import lombok.Data;

@Data
public class FormSchema {
    private String userTableName;
    private List<FormSchema> children;
    private List<FormField> fields;
}

