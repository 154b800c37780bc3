// Stands in for protobuf 3.x's abstract ListFieldSchema, with the message's field offset first.
package com.google.crypto.tink.shaded.protobuf;

import java.util.List;

public abstract class K_2 {
    public abstract void makeImmutableListAt(long offset, Object message);

    public abstract void mergeListsAt(long offset, Object message, Object other);

    public abstract List mutableListAt(long offset, Object message);
}
