package com.navercorp.pinpoint.common.replay;

import java.util.Collections;
import java.util.Iterator;

/**
 * Turns a command whose first field is {@link #name()} into tasks.
 */
public interface CommandListener {

    String name();

    CommandType commandType();

    Iterator<Task> taskIterator(String command);

    static Iterator<Task> singleTaskIterator(Task task) {
        return Collections.singletonList(task).iterator();
    }

    static RuntimeException createFormatException(String message) {
        return createFormatException(message, null);
    }

    static RuntimeException createFormatException(String message, Throwable cause) {
        return new ReplayException(message, cause, ReplayResultConstants.MsgType.FAIL_COMMAND_FORMAT_ERROR);
    }
}
