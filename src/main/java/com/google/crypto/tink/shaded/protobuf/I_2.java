/*
 * Manages repeated-field lists stored directly in message objects, read and written through
 * UnsafeUtil at a field offset. mutableListAt swaps an empty, unmodifiable or frozen list for a
 * growable one and writes it back. makeImmutableListAt freezes the stored list, in place for
 * primitive protobuf lists and by wrapping otherwise. mergeListsAt appends another message's list
 * after calling mutableListAt.
 */
package com.google.crypto.tink.shaded.protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class I_2 extends K_2 {

    /**
     * The class Collections.unmodifiableList returns for a random-access list, used to recognise
     * lists already frozen that way.
     */
    public static final Class c = Collections.unmodifiableList(Collections.emptyList()).getClass();

    public static List mutableListAt(int capacity, long offset, Object message) {
        List list = (List) UnsafeUtil.getObject(message, offset);
        // An empty list is replaced by a fresh one of the matching kind, sized to capacity.
        if (list.isEmpty()) {
            list = list instanceof H_2 ? new G_2(capacity) : (list instanceof PrimitiveNonBoxingCollection && list instanceof Internal.ProtobufList ? ((Internal.ProtobufList) list).mutableCopyWithCapacity(capacity) : new ArrayList(capacity));
        } else if (c.isAssignableFrom(list.getClass())) {
            // A frozen list of 3 with capacity 10 becomes an ArrayList with room for 13.
            ArrayList copy = new ArrayList(list.size() + capacity);
            copy.addAll(list);
            list = copy;
        } else if (list instanceof l0_2) {
            G_2 lazyCopy = new G_2(list.size() + capacity);
            lazyCopy.addAll((l0_2) list);
            list = lazyCopy;
        } else {
            // A PrimitiveNonBoxingCollection and ProtobufList that is still modifiable is returned
            // unchanged, as is any other unrecognised list type.
            if (!(list instanceof PrimitiveNonBoxingCollection) || !(list instanceof Internal.ProtobufList) || ((Internal.ProtobufList) list).isModifiable()) {
                // Returns without writing back, so the stored list stays the same object.
                return list;
            }
            list = ((Internal.ProtobufList) list).mutableCopyWithCapacity(list.size() + capacity);
        }
        UnsafeUtil.putObject(message, offset, list);
        return list;
    }

    @Override
    public final void makeImmutableListAt(long offset, Object message) {
        List field = (List) UnsafeUtil.getObject(message, offset);
        List list = null;
        if (field instanceof H_2) {
            list = ((H_2) field).getUnmodifiableView();
        } else if (!c.isAssignableFrom(field.getClass())) {
            if ((field instanceof PrimitiveNonBoxingCollection) && (field instanceof Internal.ProtobufList)) {
                Internal.ProtobufList protoList = (Internal.ProtobufList) field;
                if (protoList.isModifiable()) {
                    protoList.makeImmutable();
                }
                // Frozen in place, so nothing is written back.
                return;
            }
            list = Collections.unmodifiableList(field);
        } else {
            return;
        }
        UnsafeUtil.putObject(message, offset, list);
    }

    @Override
    public final void mergeListsAt(long offset, Object message, Object other) {
        List list = (List) UnsafeUtil.getObject(other, offset);
        List mutableCopy = mutableListAt(list.size(), offset, message);
        int size = mutableCopy.size();
        int size2 = list.size();
        // Elements are appended only when both lists are non-empty.
        if (size > 0 && size2 > 0) {
            mutableCopy.addAll(list);
        }
        // When message's list was empty, other's list object itself is stored, so both messages
        // then hold the same list.
        UnsafeUtil.putObject(message, offset, size > 0 ? mutableCopy : list);
    }

    @Override
    public final List mutableListAt(long offset, Object message) {
        return mutableListAt(10, offset, message);
    }
}
