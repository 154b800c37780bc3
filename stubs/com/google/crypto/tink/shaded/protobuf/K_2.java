// Stands in for protobuf 3.x's abstract ListFieldSchema: a=makeImmutableListAt, b=mergeListsAt, c=mutableListAt.
package com.google.crypto.tink.shaded.protobuf;

import java.util.List;

public abstract class K_2 {
    public abstract void a(long offset, Object message);

    public abstract void b(long offset, Object message, Object other);

    public abstract List c(long offset, Object message);
}
