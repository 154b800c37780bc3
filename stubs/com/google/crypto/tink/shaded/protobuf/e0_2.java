// Stands in for protobuf's Schema: e(message, writer) is writeTo, with the Writer merged into N_2.
package com.google.crypto.tink.shaded.protobuf;

public interface e0_2 {
    void e(Object message, N_2 writer);

    int getSerializedSize(Object message);
}
