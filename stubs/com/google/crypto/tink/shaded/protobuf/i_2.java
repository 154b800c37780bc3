// Stands in for protobuf's ByteString; h_2 is its only form.
package com.google.crypto.tink.shaded.protobuf;

public abstract class i_2 {
    public abstract int size();
}
