/*
 * Checked exception carrying only a message, for a ZooKeeper path that was not found.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.exception;

public class ZKPathNotFoundException extends Exception {
    public ZKPathNotFoundException(String message) {
        super(message);
    }
}
