package com.drarenor.athena.domain.form;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import lombok.Data;

/**
 * The form a page design is entered with: its id, its name in each locale and the schema of its table.
 */
@Data
public class Form {
    private String formId;
    private MultiLanguageDTO<String> formName;
    private FormSchema formSchema;
}
