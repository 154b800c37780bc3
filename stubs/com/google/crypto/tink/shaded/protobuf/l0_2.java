// Stands in for protobuf's UnmodifiableLazyStringList: a read-only view of an H_2.
package com.google.crypto.tink.shaded.protobuf;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Lacks getByteString and several other members of protobuf's UnmodifiableLazyStringList.
 */
public final class l0_2 extends AbstractList implements H_2, RandomAccess {
    public final H_2 list;

    public l0_2(H_2 list) {
        this.list = list;
    }

    @Override
    public Object get(int index) {
        return this.list.get(index);
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public Object getRaw(int index) {
        return this.list.getRaw(index);
    }

    @Override
    public H_2 getUnmodifiableView() {
        return this;
    }

    @Override
    public List getUnderlyingElements() {
        return this.list.getUnderlyingElements();
    }

    @Override
    public void add(i_2 bytes) {
        throw new UnsupportedOperationException();
    }
}
