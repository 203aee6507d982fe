package com.drarenor.athena.domain.publish;

/**
 * Sent as JSON to the deploy service; athena reads none of its fields.
 */
public class PublishSyncDataParam {
}
