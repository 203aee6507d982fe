/*
 * A one-method interface that returns a last task-failure message as a string.
 */
package com.navercorp.pinpoint.yittrace.task.reporter.task;

public interface LastTaskFailMsgSupplier {

    String getLastFailMessage();
}
