// Stands in for protobuf's Internal.ProtobufList: c(capacity) is mutableCopyWithCapacity.
package com.google.crypto.tink.shaded.protobuf;

import java.util.List;
import java.util.RandomAccess;

public interface B_2 extends List, RandomAccess {
    B_2 c(int capacity);
}
