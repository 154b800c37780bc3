package com.google.crypto.tink.shaded.protobuf;

import java.util.RandomAccess;

/**
 * Abstract list base declaring h(long) and i(int capacity) for its subclasses.
 */
public abstract class L_2 extends b implements RandomAccess, a0_2 {
    public abstract void h(long value);

    public abstract void i(int capacity);
}
