// Stands in for protobuf's ByteString.LiteralByteString: d is bytes, l() is getOffsetIntoBytes().
package com.google.crypto.tink.shaded.protobuf;

public class h_2 extends i_2 {
    public final byte[] d;

    public h_2(byte[] bytes) {
        this.d = bytes;
    }

    @Override
    public int size() {
        return this.d.length;
    }

    // A literal starts at the front of its array.
    public int l() {
        return 0;
    }
}
