package com.drarenor.athena.domain.form;

/**
 * Sent as JSON to the deploy service; athena reads none of its fields.
 */
public class DeleteFormSchemaParam {
}
