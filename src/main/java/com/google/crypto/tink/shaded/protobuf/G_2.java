package com.google.crypto.tink.shaded.protobuf;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * Elements may be stored as String, i_2 or byte[]. Reads and removals always return a String
 * decoded with Internal.UTF_8.
 */
public final class G_2 extends AbstractProtobufList implements H_2, RandomAccess {
    public final ArrayList b;

    // Builds an immutable empty instance; the instance itself is not kept.
    static {
        new G_2(10).makeImmutable();
    }

    public G_2(int capacity) {
        this(new ArrayList(capacity));
    }

    public G_2(ArrayList backing) {
        this.b = backing;
    }

    /**
     * Like every mutator here, it calls ensureIsMutable() before touching b and bumps modCount
     * after. The i_2 is stored as is.
     */
    @Override
    public final void add(i_2 buffer) {
        this.ensureIsMutable();
        this.b.add(buffer);
        this.modCount++;
    }

    @Override
    public final Object getRaw(int index) {
        return this.b.get(index);
    }

    @Override
    public final int size() {
        return this.b.size();
    }

    /**
     * An empty i_2 yields "" without the h_2 cast. Any element that is neither a String nor an i_2
     * must be a byte[], or the cast throws.
     */
    @Override
    public final Object remove(int index) {
        this.ensureIsMutable();
        Object removed = this.b.remove(index);
        this.modCount++;
        String text;
        if (removed instanceof String) {
            text = (String) removed;
        } else if (removed instanceof i_2) {
            i_2 bytes = (i_2) removed;
            Charset charset = Internal.UTF_8;
            if (bytes.size() == 0) {
                text = "";
            } else {
                h_2 literal = (h_2) bytes;
                int offset = literal.l();
                int size = literal.size();
                byte[] data = literal.d;
                text = new String(data, offset, size, charset);
            }
        } else {
            byte[] raw = (byte[]) removed;
            Charset charset = Internal.UTF_8;
            text = new String(raw, charset);
        }
        return text;
    }

    @Override
    public final List getUnderlyingElements() {
        return Collections.unmodifiableList(this.b);
    }

    /**
     * Decoded strings are written back in place. This write does not bump modCount, because the
     * logical content is unchanged.
     */
    @Override
    public final Object get(int index) {
        List thisList = this.b;
        Object element = thisList.get(index);
        String text;
        if (element instanceof String) {
            text = (String) element;
        } else if (element instanceof i_2) {
            i_2 bytes = (i_2) element;
            Charset charset = Internal.UTF_8;
            if (bytes.size() == 0) {
                text = "";
            } else {
                h_2 literal = (h_2) bytes;
                int offset = literal.l();
                int size = literal.size();
                byte[] data = literal.d;
                text = new String(data, offset, size, charset);
            }
            // Cache the decoded string only when the bytes are valid UTF-8.
            h_2 literal = (h_2) bytes;
            int offset = literal.l();
            int end = literal.size() + offset;
            if (Utf8.isValidUtf8(literal.d, offset, end)) {
                thisList.set(index, text);
            }
        } else {
            byte[] raw = (byte[]) element;
            Charset charset = Internal.UTF_8;
            text = new String(raw, charset);
            if (Utf8.isValidUtf8(raw, 0, raw.length)) {
                thisList.set(index, text);
            }
        }
        return text;
    }

    @Override
    public final boolean addAll(int index, Collection c) {
        this.ensureIsMutable();
        // When c is an H_2, its getUnderlyingElements() list is added instead, so its stored forms
        // are copied rather than c's decoded strings.
        Collection collection = c instanceof H_2 ? ((H_2) c).getUnderlyingElements() : c;
        boolean changed = this.b.addAll(index, collection);
        this.modCount++;
        return changed;
    }

    @Override
    public final boolean addAll(Collection c) {
        return this.addAll(this.b.size(), c);
    }

    @Override
    public final Object set(int index, Object element) {
        // Only String values are accepted. Any other type throws before ensureIsMutable() runs,
        // leaving the list unchanged.
        String thisElement = (String) element;
        this.ensureIsMutable();
        Object previous = this.b.set(index, thisElement);
        String text;
        if (previous instanceof String) {
            text = (String) previous;
        } else if (previous instanceof i_2) {
            i_2 bytes = (i_2) previous;
            Charset charset = Internal.UTF_8;
            if (bytes.size() == 0) {
                text = "";
            } else {
                h_2 literal = (h_2) bytes;
                int offset = literal.l();
                int size = literal.size();
                byte[] data = literal.d;
                text = new String(data, offset, size, charset);
            }
        } else {
            byte[] raw = (byte[]) previous;
            Charset charset = Internal.UTF_8;
            text = new String(raw, charset);
        }
        return text;
    }

    @Override
    public final void add(int index, Object element) {
        String text = (String) element;
        this.ensureIsMutable();
        this.b.add(index, text);
        this.modCount++;
    }

    @Override
    public final void clear() {
        this.ensureIsMutable();
        this.b.clear();
        this.modCount++;
    }

    @Override
    public final H_2 getUnmodifiableView() {
        H_2 th = this;
        // While the list is modifiable, it returns a new l0_2 over it; otherwise it returns the list
        // itself.
        return this.isModifiable() ? new l0_2(th) : th;
    }

    @Override
    public final Internal.ProtobufList mutableCopyWithCapacity(int capacity) {
        // The capacity must cover the current size. For example, 3 elements with capacity 10
        // copies into a separate ArrayList of room 10.
        if (capacity < this.b.size()) throw new IllegalArgumentException();
        ArrayList copy = new ArrayList(capacity);
        copy.addAll(this.b);
        return new G_2(copy);
    }
}
