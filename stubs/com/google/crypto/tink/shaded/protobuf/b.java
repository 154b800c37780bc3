// Stands in for protobuf's AbstractProtobufList: a is isMutable, f() is ensureIsMutable().
package com.google.crypto.tink.shaded.protobuf;

import java.util.AbstractList;

public abstract class b extends AbstractList implements B_2 {
    public boolean a = true;

    public final void f() {
        if (!this.a) throw new UnsupportedOperationException();
    }
}
