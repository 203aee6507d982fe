/*
 * Lists three report command states: DATA_READY (1), START_BUILD_REPORT (2) and REPORT_FINISH (3).
 * Each carries a one-byte code and a one-element array of that code, and findByCode maps a byte
 * back to its state.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle.report;

public enum CommandReportStat {
	DATA_READY((byte) 1), START_BUILD_REPORT((byte) 2), REPORT_FINISH((byte) 3);

	private final byte code;
	private final byte[] codeArray;

	CommandReportStat(byte code) {
		this.code = code;
		this.codeArray = new byte[]{code};
	}


	public byte getCode() {
		return code;
	}

	/**
	 * Returns the one array built in the constructor, so every caller shares it and a write into
	 * it is seen by all.
	 */
	public byte[] getCodeArray() {
		return codeArray;
	}

	public static CommandReportStat findByCode(byte code) {
		switch (code) {
			case 1:
				return DATA_READY;
			case 2:
				return START_BUILD_REPORT;
			case 3:
				return REPORT_FINISH;
			default:
				// Any byte other than 1 to 3, including 0 and negative values, throws.
				throw new RuntimeException("can not found CommandReportStat by code : " + code);
		}
	}

}
