package com.navercorp.pinpoint.common.replay;

/**
 * Helpers for commands given as comma-separated fields, e.g. "NAME,arg1,arg2".
 */
public class CommandConstants {

    public static boolean indexAvailable(String[] commands, int index) {
        return commands != null && index >= 0 && index < commands.length;
    }

    public static String indexErrorFormat(String command, int index) {
        return String.format("command(%s) has no field at index(%s)", command, index);
    }
}
