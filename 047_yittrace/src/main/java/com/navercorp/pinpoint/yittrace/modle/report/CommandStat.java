/*
 * Lists command stats, each tied to a fixed byte code from 1 to 4.
 */
package com.navercorp.pinpoint.yittrace.modle.report;

public enum CommandStat {

    START_CREATE((byte) 1),
    CREATED((byte) 2),
    FAIL((byte) 3),
    FINISH((byte) 4);

    private final byte code;

    CommandStat(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Scans all four constants for a matching code: findByCode((byte) 4) gives FINISH, while an
     * unknown code such as 0 throws a RuntimeException.
     */
    public static CommandStat findByCode(byte code) {
        for (CommandStat commandStat: CommandStat.values()) {
            if (commandStat.getCode() == code) {
                return commandStat;
            }
        }
        throw new RuntimeException("can not found CommandStat by code : " + code);
    }
}
