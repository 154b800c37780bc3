// Stands in for protobuf's LazyStringList, with the members the lazy string lists call.
package com.google.crypto.tink.shaded.protobuf;

import java.util.List;

public interface H_2 extends List {
    Object getRaw(int index);

    H_2 getUnmodifiableView();

    List getUnderlyingElements();

    void add(i_2 bytes);
}
