// Stands in for protobuf's Utf8 processor: n0 is partialIsValidUtf8(COMPLETE, …), 0 when complete and well-formed.
package com.google.crypto.tink.shaded.protobuf;

public final class t0 {
    public static final t0 a = new t0();

    public int n0(byte[] bytes, int index, int limit) {
        return Utf8.partialIsValidUtf8(Utf8.COMPLETE, bytes, index, limit);
    }
}
