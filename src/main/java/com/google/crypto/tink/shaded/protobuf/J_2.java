package com.google.crypto.tink.shaded.protobuf;

import java.util.List;

public final class J_2 extends K_2 {
    @Override
    public final void a(long offset, Object message) {
        ((b) ((B_2) q0.c.i(offset, message))).a = false;
    }

    /**
     * When both sides hold elements and message's list has a false, it is first copied with room
     * for both, e.g. 3 + 4 → 7. An empty message list is replaced by other's list itself.
     */
    @Override
    public final void b(long offset, Object message, Object other) {
        p0 accessor = q0.c;
        B_2 list = (B_2) accessor.i(offset, message);
        B_2 list2 = (B_2) accessor.i(offset, other);
        int size = list.size();
        int size2 = list2.size();
        if (size > 0 && size2 > 0) {
            if (!((b) list).a) {
                list = list.c(size2 + size);
            }
            list.addAll(list2);
        }
        if (size > 0) {
            list2 = list;
        }
        q0.v(offset, message, list2);
    }

    @Override
    public final List c(long offset, Object message) {
        B_2 list = (B_2) q0.c.i(offset, message);
        if (!((b) list).a) {
            int size = list.size();
            list = list.c(size == 0 ? 10 : size * 2);
            q0.v(offset, message, list);
        }
        return list;
    }
}
