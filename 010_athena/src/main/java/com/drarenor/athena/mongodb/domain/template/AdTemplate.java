package com.drarenor.athena.mongodb.domain.template;

/**
 * Sent as JSON to the deploy service; athena reads none of its fields.
 */
public class AdTemplate {
}
