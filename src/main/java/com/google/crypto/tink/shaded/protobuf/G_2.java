package com.google.crypto.tink.shaded.protobuf;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * Elements may be stored as String, i_2 or byte[]. Reads and removals always return a String
 * decoded with C_2.a.
 */
public final class G_2 extends b implements H_2, RandomAccess {
    public final ArrayList b;

    // Builds an immutable empty instance; the instance itself is not kept.
    static {
        new G_2(10).a = false;
    }

    public G_2(int capacity) {
        this(new ArrayList(capacity));
    }

    public G_2(ArrayList backing) {
        this.b = backing;
    }

    /**
     * Like every mutator here, it calls f() before touching b and bumps modCount after. The i_2 is
     * stored as is.
     */
    @Override
    public final void e(i_2 buffer) {
        this.f();
        this.b.add(buffer);
        this.modCount++;
    }

    @Override
    public final Object a(int index) {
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
        this.f();
        Object removed = this.b.remove(index);
        this.modCount++;
        String text;
        if (removed instanceof String) {
            text = (String) removed;
        } else if (removed instanceof i_2) {
            i_2 bytes = (i_2) removed;
            Charset charset = C_2.a;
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
            Charset charset = C_2.a;
            text = new String(raw, charset);
        }
        return text;
    }

    @Override
    public final List d() {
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
            Charset charset = C_2.a;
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
            if (t0.a.n0(literal.d, offset, end) == 0) {
                thisList.set(index, text);
            }
        } else {
            byte[] raw = (byte[]) element;
            Charset charset = C_2.a;
            text = new String(raw, charset);
            if (t0.a.n0(raw, 0, raw.length) == 0) {
                thisList.set(index, text);
            }
        }
        return text;
    }

    @Override
    public final boolean addAll(int index, Collection c) {
        this.f();
        // When c is an H_2, its d() list is added instead, so its stored forms are copied rather
        // than c's decoded strings.
        Collection collection = c instanceof H_2 ? ((H_2) c).d() : c;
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
        // Only String values are accepted. Any other type throws before f() runs, leaving the list
        // unchanged.
        String thisElement = (String) element;
        this.f();
        Object previous = this.b.set(index, thisElement);
        String text;
        if (previous instanceof String) {
            text = (String) previous;
        } else if (previous instanceof i_2) {
            i_2 bytes = (i_2) previous;
            Charset charset = C_2.a;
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
            Charset charset = C_2.a;
            text = new String(raw, charset);
        }
        return text;
    }

    @Override
    public final void add(int index, Object element) {
        String text = (String) element;
        this.f();
        this.b.add(index, text);
        this.modCount++;
    }

    @Override
    public final void clear() {
        this.f();
        this.b.clear();
        this.modCount++;
    }

    @Override
    public final H_2 b() {
        H_2 th = this;
        // While a is true, it returns a new l0_2 over this list; otherwise it returns the list
        // itself.
        return this.a ? new l0_2(th) : th;
    }

    @Override
    public final B_2 c(int capacity) {
        // The capacity must cover the current size. For example, 3 elements with capacity 10
        // copies into a separate ArrayList of room 10.
        if (capacity < this.b.size()) throw new IllegalArgumentException();
        ArrayList copy = new ArrayList(capacity);
        copy.addAll(this.b);
        return new G_2(copy);
    }
}
