// Stands in for protobuf's AbstractMessageLite: b(schema) is the memoized getSerializedSize(Schema).
package com.google.crypto.tink.shaded.protobuf;

public abstract class a_2 {
    public int memoizedSize = -1;

    public int b(e0_2 schema) {
        if (this.memoizedSize == -1) this.memoizedSize = schema.getSerializedSize(this);
        return this.memoizedSize;
    }
}
