// Stands in for protobuf's UnmodifiableLazyStringList: a read-only view of an H_2.
package com.google.crypto.tink.shaded.protobuf;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

public final class l0_2 extends AbstractList implements H_2, RandomAccess {
    public final H_2 a;

    public l0_2(H_2 list) {
        this.a = list;
    }

    @Override
    public Object get(int index) {
        return this.a.get(index);
    }

    @Override
    public int size() {
        return this.a.size();
    }

    @Override
    public Object a(int index) {
        return this.a.a(index);
    }

    @Override
    public H_2 b() {
        return this;
    }

    @Override
    public List d() {
        return this.a.d();
    }

    @Override
    public void e(i_2 bytes) {
        throw new UnsupportedOperationException();
    }
}
