package com.google.crypto.tink.shaded.protobuf;

import java.util.RandomAccess;

/**
 * Abstract list base declaring addLong(long) and ensureCapacity(int) for its subclasses.
 */
public abstract class L_2 extends AbstractProtobufList implements RandomAccess, PrimitiveNonBoxingCollection {
    public abstract void addLong(long value);

    public abstract void ensureCapacity(int capacity);
}
