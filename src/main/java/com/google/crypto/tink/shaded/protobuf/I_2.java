package com.google.crypto.tink.shaded.protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class I_2 extends K_2 {

    /**
     * Class of the unmodifiable empty list. Lists of this class must be copied before they can
     * grow.
     */
    public static final Class c = Collections.unmodifiableList(Collections.emptyList()).getClass();

    /**
     * Returns the field's list in a form that can be appended to, storing any replacement back
     * into message. For example, a non-empty unmodifiable list of 4 with capacity 10 becomes an
     * ArrayList with room 14.
     */
    public static List d(int capacity, long offset, Object message) {
        List list = (List) q0.c.i(offset, message);
        if (list.isEmpty()) {
            list = list instanceof H_2 ? new G_2(capacity) : (list instanceof a0_2 && list instanceof B_2 ? ((B_2) list).c(capacity) : new ArrayList(capacity));
        } else if (c.isAssignableFrom(list.getClass())) {
            ArrayList copy = new ArrayList(list.size() + capacity);
            copy.addAll(list);
            list = copy;
        } else if (list instanceof l0_2) {
            G_2 lazyCopy = new G_2(list.size() + capacity);
            lazyCopy.addAll((l0_2) list);
            list = lazyCopy;
        } else {
            // An a0_2 and B_2 list whose a is still true is returned unchanged, as is any other
            // unrecognised list type.
            if (!(list instanceof a0_2) || !(list instanceof B_2) || ((b) (B_2) list).a) {
                return list;
            }
            list = ((B_2) list).c(list.size() + capacity);
        }
        q0.v(offset, message, list);
        return list;
    }

    @Override
    public final void a(long offset, Object message) {
        List field = (List) q0.c.i(offset, message);
        List list = null;
        if (field instanceof H_2) {
            list = ((H_2) field).b();
        } else if (!c.isAssignableFrom(field.getClass())) {
            if ((field instanceof a0_2) && (field instanceof B_2)) {
                b protoList = (b) ((B_2) field);
                if (protoList.a) {
                    protoList.a = false;
                }
                return;
            }
            list = Collections.unmodifiableList(field);
        } else {
            return;
        }
        q0.v(offset, message, list);
    }

    @Override
    public final void b(long offset, Object message, Object other) {
        List list = (List) q0.c.i(offset, other);
        List mutableCopy = d(list.size(), offset, message);
        int size = mutableCopy.size();
        int size2 = list.size();
        if (size > 0 && size2 > 0) {
            mutableCopy.addAll(list);
        }
        q0.v(offset, message, size > 0 ? mutableCopy : list);
    }

    @Override
    public final List c(long offset, Object message) {
        // The default extra room is 10.
        return d(10, offset, message);
    }
}
