// Stands in for protobuf's LazyStringList: a=getRaw, b=getUnmodifiableView, d=getUnderlyingElements, e=add(ByteString).
package com.google.crypto.tink.shaded.protobuf;

import java.util.List;

public interface H_2 extends List {
    Object a(int index);

    H_2 b();

    List d();

    void e(i_2 bytes);
}
