package com.navercorp.pinpoint.yittrace.replay;

/**
 * Decides whether a live argument object of this class takes recorded values.
 */
public interface ArgToUpdateFilter {

    boolean isUpdate(Class clazz);
}
