/*
 * Builds the "argType" tag value by reading each API argument's type name from the Map view of a
 * recorded event and joining the names with commas. It returns null when the event has no
 * arguments.
 */
package com.dorsavex.trace.yittrace.replay.datasource.service;

import com.navercorp.pinpoint.yittrace.view.RecordEventViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArgTypeTagService {

    private static final char ARG_SPLIT_CHAR = ',';
    private static final String TYPE_TAG_NAME = "argType";

    public static String getTypeTagName() {
        return TYPE_TAG_NAME;
    }

    public static String buildArgType(Map meta) {
        final List<Map> args = RecordEventViewUtils.getApiArgs(meta);
        if (args == null || args.isEmpty()) {
            return null;
        }
        final List<String> argTypes = new ArrayList<>(args.size());
        int argCharCount = 0;
        for (Map arg : args) {
            String argType = RecordEventViewUtils.getArgType(arg);
            argCharCount += argType.length();
            argTypes.add(argType);
        }
        // The capacity is the summed type lengths plus one comma between each pair, so String and
        // int give 6+3+1=10 characters.
        final StringBuilder stringBuilder = new StringBuilder(argCharCount + argTypes.size() - 1);

        int index = 0;
        for (String argType : argTypes) {
            if (index != 0) {
                stringBuilder.append(ARG_SPLIT_CHAR);
            }
            stringBuilder.append(argType);
            index++;
        }
        return stringBuilder.toString();
    }
}
