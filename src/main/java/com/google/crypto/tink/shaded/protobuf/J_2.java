package com.google.crypto.tink.shaded.protobuf;

import java.util.List;

public final class J_2 extends K_2 {
    @Override
    public final void makeImmutableListAt(long offset, Object message) {
        ((Internal.ProtobufList) UnsafeUtil.getObject(message, offset)).makeImmutable();
    }

    /**
     * When both sides hold elements and message's list is not modifiable, it is first copied with
     * room for both, e.g. 3 + 4 → 7. An empty message list is replaced by other's list itself.
     */
    @Override
    public final void mergeListsAt(long offset, Object message, Object other) {
        Internal.ProtobufList list = (Internal.ProtobufList) UnsafeUtil.getObject(message, offset);
        Internal.ProtobufList list2 = (Internal.ProtobufList) UnsafeUtil.getObject(other, offset);
        int size = list.size();
        int size2 = list2.size();
        if (size > 0 && size2 > 0) {
            if (!list.isModifiable()) {
                list = list.mutableCopyWithCapacity(size2 + size);
            }
            list.addAll(list2);
        }
        if (size > 0) {
            list2 = list;
        }
        UnsafeUtil.putObject(message, offset, list2);
    }

    @Override
    public final List mutableListAt(long offset, Object message) {
        Internal.ProtobufList list = (Internal.ProtobufList) UnsafeUtil.getObject(message, offset);
        if (!list.isModifiable()) {
            int size = list.size();
            list = list.mutableCopyWithCapacity(size == 0 ? 10 : size * 2);
            UnsafeUtil.putObject(message, offset, list);
        }
        return list;
    }
}
