/*
 * Holds the version byte that marks the first record result format.
 */
package com.navercorp.pinpoint.thrift.dto.record.result;

public class RecordConstants {

    public static final byte RECORD_RESULT_V1 = (byte) 0;
}
