package com.navercorp.pinpoint.plugin.dubbo.manager;

/**
 * What a recorded Dubbo 2.6 call gave back (see model.RecordResult).
 */
public class RecordResult extends com.navercorp.pinpoint.plugin.dubbo.model.RecordResult {
}
