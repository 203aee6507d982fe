/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a list that is a subset of an original (unmodifiable) list,
 * kept as a bit set of the original's indexes, so routers can narrow and intersect invoker lists cheaply.
 */
package com.navercorp.pinpoint.bootstrap.microservice.util;

import java.util.AbstractList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class BitList<E> extends AbstractList<E> {

    private final List<E> originList;
    private final BitSet bits = new BitSet();

    /** all elements of the list */
    public BitList(List<E> originList) {
        this(originList, false);
    }

    /** none of the elements when empty, else all of them */
    public BitList(List<E> originList, boolean empty) {
        this.originList = originList instanceof BitList ? ((BitList<E>) originList).originList : Collections.unmodifiableList(originList);
        if (!empty) {
            if (originList instanceof BitList) {
                bits.or(((BitList<E>) originList).bits);
            } else {
                bits.set(0, originList.size());
            }
        }
    }

    public List<E> getUnmodifiableList() {
        return originList;
    }

    public void addIndex(int index) {
        bits.set(index);
    }

    /** the elements of this list that are also in b, as a subset of totalList */
    public BitList<E> intersect(List<E> b, List<E> totalList) {
        BitList<E> result = new BitList<E>(totalList, true);
        for (int i = 0; i < totalList.size(); i++) {
            E e = totalList.get(i);
            if (contains(e) && b.contains(e)) {
                result.addIndex(i);
            }
        }
        return result;
    }

    @Override
    public E get(int index) {
        int bit = -1;
        for (int i = 0; i <= index; i++) {
            bit = bits.nextSetBit(bit + 1);
            if (bit < 0) {
                throw new IndexOutOfBoundsException("index " + index + ", size " + size());
            }
        }
        return originList.get(bit);
    }

    @Override
    public boolean add(E e) {
        int index = originList.indexOf(e);
        if (index < 0) {
            throw new UnsupportedOperationException("not an element of the original list: " + e);
        }
        boolean added = !bits.get(index);
        bits.set(index);
        return added;
    }

    @Override
    public E remove(int index) {
        E e = get(index);
        bits.clear(originList.indexOf(e));
        return e;
    }

    @Override
    public boolean remove(Object o) {
        int index = originList.indexOf(o);
        if (index < 0 || !bits.get(index)) {
            return false;
        }
        bits.clear(index);
        return true;
    }

    @Override
    public int size() {
        return bits.cardinality();
    }
}
