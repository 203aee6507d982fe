package com.navercorp.pinpoint.common.replay;

/**
 * Decides whether a call of the given record data type, class and method is replayed.
 */
public interface ReplayFilter {

    boolean isReplay(short type, String apiClass, String apiMethod);
}
