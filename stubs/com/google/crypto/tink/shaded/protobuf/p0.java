// Stands in for protobuf's UnsafeUtil.MemoryAccessor: i(offset, target) is getObject(target, offset).
package com.google.crypto.tink.shaded.protobuf;

public final class p0 {
    public Object i(long offset, Object target) {
        return UnsafeUtil.getObject(target, offset);
    }
}
