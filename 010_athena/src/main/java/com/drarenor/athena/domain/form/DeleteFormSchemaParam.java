package com.drarenor.athena.domain.form;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Sent as JSON to the deploy service to delete the schema of a form.
 */
@Data
@Accessors(chain = true)
public class DeleteFormSchemaParam {
    private String formId;
    private String token;
    private String appToken;
}
