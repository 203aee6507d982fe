/*
 * Supplies new instances of one type, together with that type's Class object.
 */
package com.navercorp.pinpoint.yittrace.codec;

public interface ObjectFactory<T> {

    T newInstance();

    Class<T> getType();
}
