package com.drarenor.athena.domain.publish.pipeline;

/**
 * Read from the deploy service as JSON; athena reads none of its fields.
 */
public class AppCompileDataResult {
}
