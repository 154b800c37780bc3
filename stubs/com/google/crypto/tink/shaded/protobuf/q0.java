// Stands in for protobuf's UnsafeUtil: c is MEMORY_ACCESSOR, v(offset, target, value) is putObject.
package com.google.crypto.tink.shaded.protobuf;

public final class q0 {
    public static final p0 c = new p0();

    public static void v(long offset, Object target, Object value) {
        UnsafeUtil.putObject(target, offset, value);
    }
}
