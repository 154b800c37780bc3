/*
 * Tests internal pieces of the shaded protobuf runtime through what they do. G_2 stores text as
 * raw bytes (h_2 or byte[]) and decodes it to String on read. I_2 and J_2 make mutable, freeze and
 * merge the list held in a message field. N_2 writes tagged values that CodedInputStream must read
 * back unchanged. The schema tests reach Msg.list through the Unsafe offset OFF, so they check
 * m.list after each call, since the schema may have replaced the field.
 */
package com.google.crypto.tink.shaded.protobuf;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ProtobufPiecesTest {
    /**
     * The one raw-typed List field is the target of every schema call, so any list kind (JDK, G_2,
     * l0_2, Longs) can be stored in it.
     */
    static class Msg {
        List list;
    }

    /** The smallest concrete L_2: a long list as the runtime's LongArrayList. */
    static class Longs extends L_2 {
        long[] v = new long[0];

        public Object get(int i) { return v[i]; }
        public int size() { return v.length; }
        /**
         * Each add copies the whole array to grow it by one, which is why ensureCapacity can do
         * nothing.
         */
        public void addLong(long x) { ensureIsMutable(); v = Arrays.copyOf(v, v.length + 1); v[v.length - 1] = x; modCount++; }
        public void ensureCapacity(int capacity) { }
        public void add(int i, Object o) { addLong((Long) o); }
        /**
         * The capacity only guards against a copy smaller than the current size; the clone gives
         * the copy its own array, so later adds to either list leave the other alone.
         */
        public Internal.ProtobufList mutableCopyWithCapacity(int capacity) {
            if (capacity < v.length) throw new IllegalArgumentException();
            Longs l = new Longs();
            l.v = v.clone();
            return l;
        }
    }

    /**
     * Computed once at class load and passed to every schema call, which uses it to read and
     * overwrite Msg.list in place.
     */
    static final long OFF = off();

    static long off() {
        try {
            return UnsafeUtil.objectFieldOffset(Msg.class.getDeclaredField("list"));
        } catch (NoSuchFieldException e) {
            // Msg declares list, so this only satisfies the checked exception.
            throw new AssertionError(e);
        }
    }

    static Msg msg(List l) {
        Msg m = new Msg();
        m.list = l;
        return m;
    }

    static Longs longs(long... xs) {
        Longs l = new Longs();
        for (long x : xs) l.addLong(x);
        return l;
    }

    @Test
    public void lazyListDecodesUtf8AndCachesOnlyValidText() {
        G_2 g = new G_2(4);
        h_2 hello = new h_2("héllo".getBytes(StandardCharsets.UTF_8));
        g.add(hello);
        // A lone 0xC3 is a UTF-8 lead byte with no continuation byte, so it is invalid text that
        // still decodes, to U+FFFD.
        byte[] bad = {(byte) 0xC3};
        g.addAll(Arrays.asList(new byte[]{'o', 'k'}, bad, new h_2(new byte[0])));
        // Before anything is read, getRaw hands back the stored object itself.
        assertSame(hello, g.getRaw(0));
        List<String> seen = new ArrayList<>();
        for (Object o : g) seen.add((String) o);
        assertEquals(Arrays.asList("héllo", "ok", "\uFFFD", ""), seen);
        // Reading cached the valid entries as Strings, but the invalid byte[] stays raw, so a
        // later read decodes it again.
        assertEquals("héllo", g.getRaw(0));
        assertEquals("ok", g.getRaw(1));
        assertSame(bad, g.getRaw(2));
        assertEquals("\uFFFD", g.remove(2));
        assertEquals("ok", g.set(1, "new"));
        // The indexed set and add accept only Strings here, while the plain add(hello) above took
        // an h_2.
        assertThrows(ClassCastException.class, () -> g.set(0, hello));
        assertThrows(ClassCastException.class, () -> g.add(0, bad));
        assertEquals(Arrays.asList("héllo", "new", ""), g.getUnderlyingElements());
    }

    @Test
    public void lazyListViewsCopiesAndImmutability() {
        G_2 src = new G_2(2);
        h_2 raw = new h_2("a".getBytes(StandardCharsets.UTF_8));
        src.add(raw);
        G_2 g = new G_2(2);
        // Copying from another G_2 moves the raw h_2 across without decoding it.
        g.addAll(src);
        assertSame(raw, g.getRaw(0));
        H_2 view = g.getUnmodifiableView();
        assertTrue(view instanceof l0_2);
        assertEquals("a", view.get(0));
        // The copy is independent: adding "b" leaves g at size 1, and because the copy now has 2
        // elements, it refuses capacity 1.
        Internal.ProtobufList copy = g.mutableCopyWithCapacity(5);
        copy.add("b");
        assertEquals(1, g.size());
        assertThrows(IllegalArgumentException.class, () -> copy.mutableCopyWithCapacity(1));
        g.makeImmutable();
        // Once frozen, g is its own view, and every mutator throws without changing the size.
        assertSame(g, g.getUnmodifiableView());
        assertThrows(UnsupportedOperationException.class, () -> g.add(raw));
        assertThrows(UnsupportedOperationException.class, () -> g.add(0, "x"));
        assertThrows(UnsupportedOperationException.class, () -> g.remove(0));
        assertThrows(UnsupportedOperationException.class, g::clear);
        assertEquals(1, g.size());
    }

    @Test
    public void fullListSchemaMakesFieldsMutableImmutableAndMerged() {
        I_2 s = new I_2();
        // An unmodifiable JDK list in the field is replaced by a modifiable copy with the same
        // elements, and that copy is written back.
        Msg m = msg(Collections.unmodifiableList(Arrays.asList("x")));
        s.mutableListAt(OFF, m).add("y");
        assertEquals(Arrays.asList("x", "y"), m.list);
        s.makeImmutableListAt(OFF, m);
        assertThrows(UnsupportedOperationException.class, () -> m.list.add("z"));
        // Freezing a G_2 field swaps in an l0_2 view, and asking for a mutable list again gives a
        // G_2 that still holds the undecoded h_2.
        Msg lazy = msg(new G_2(1));
        ((G_2) lazy.list).add(new h_2(new byte[]{'q'}));
        s.makeImmutableListAt(OFF, lazy);
        assertTrue(lazy.list instanceof l0_2);
        List again = s.mutableListAt(OFF, lazy);
        assertTrue(again instanceof G_2 && ((G_2) again).getRaw(0) instanceof h_2);
        assertTrue(s.mutableListAt(OFF, msg(new l0_2(new G_2(0)))) instanceof G_2);
        // A Longs list is frozen in place rather than replaced, so the next mutable request must
        // write a fresh copy before 8 is added.
        Msg prim = msg(longs(7));
        s.makeImmutableListAt(OFF, prim);
        assertFalse(((Longs) prim.list).isModifiable());
        s.mutableListAt(OFF, prim).add(8L);
        assertEquals(Arrays.asList(7L, 8L), prim.list);
        Msg empty = msg(new ArrayList());
        List other = Arrays.asList("o");
        // When the target is empty, the other message's list object is stored as is and shared;
        // otherwise its elements are appended.
        s.mergeListsAt(OFF, empty, msg(other));
        assertSame(other, empty.list);
        s.mergeListsAt(OFF, m, msg(other));
        assertEquals(Arrays.asList("x", "y", "o"), m.list);
    }

    @Test
    public void liteListSchemaCopiesOnlyImmutableLists() {
        J_2 s = new J_2();
        Longs mine = longs(1, 2);
        Msg m = msg(mine);
        // J_2 returns the field's own list while it is modifiable and copies it only once it is
        // frozen.
        assertSame(mine, s.mutableListAt(OFF, m));
        s.makeImmutableListAt(OFF, m);
        assertFalse(mine.isModifiable());
        List grown = s.mutableListAt(OFF, m);
        assertNotSame(mine, grown);
        assertSame(grown, m.list);
        grown.add(3L);
        // The field is pointed back at the frozen two-element list, so the merge must build [1, 2,
        // 9] in a new list and leave mine at size 2.
        m.list = mine;
        Longs theirs = longs(9);
        s.mergeListsAt(OFF, m, msg(theirs));
        assertEquals(Arrays.asList(1L, 2L, 9L), m.list);
        assertEquals(2, mine.size());
        Msg e = msg(longs());
        s.mergeListsAt(OFF, e, msg(theirs));
        assertSame(theirs, e.list);
    }

    static class Inner extends a_2 {
        final int v;
        Inner(int v) { this.v = v; }
    }

    /**
     * Writes v as field 1. The size 2 is the tag byte 8 plus a one-byte varint, which is right
     * only for v below 128, as 42 and 43 are.
     */
    static final e0_2 SCHEMA = new e0_2() {
        public void e(Object message, N_2 writer) { writer.i(1, ((Inner) message).v); }
        public int getSerializedSize(Object message) { return 2; }
    };

    @Test
    public void writerBytesReadBackWithCodedInputStream() throws Exception {
        m_2 out = new m_2(new byte[200]);
        N_2 w = new N_2(out);
        // A NaN with payload bits; the raw-bits check below fails if the writer or reader
        // normalizes NaN.
        float nan = Float.intBitsToFloat(0x7fc00123);
        w.i(1, -5); w.e(2, 0xCAFEBABE); w.j(3, -1L); w.f(4, 1L << 40); w.g(5, nan); w.c(6, -2.5);
        w.d(7, 3); w.p(8, -1); w.l(9, -7); w.m(10, -9L); w.n(11, -2); w.o(12, Long.MIN_VALUE);
        w.a(13, true); w.b(14, new h_2(new byte[]{1, 2, 3})); w.q(15, -300L);
        w.k(16, new Inner(42), SCHEMA); w.h(17, new Inner(43), SCHEMA);
        CodedInputStream in = CodedInputStream.newInstance(out.buffer, 0, out.position);
        // A tag is field << 3 | wire type: 8 is field 1 varint, 21 = 2 << 3 | 5 is fixed32, and 33
        // = 4 << 3 | 1 is fixed64.
        assertEquals(8, in.readTag()); assertEquals(-5, in.readInt32());
        assertEquals(21, in.readTag()); assertEquals(0xCAFEBABE, in.readFixed32());
        in.readTag(); assertEquals(-1L, in.readUInt64());
        assertEquals(33, in.readTag()); assertEquals(1L << 40, in.readFixed64());
        in.readTag(); assertEquals(0x7fc00123, Float.floatToRawIntBits(in.readFloat()));
        in.readTag(); assertEquals(-2.5, in.readDouble(), 0.0);
        in.readTag(); assertEquals(3, in.readEnum());
        // The uint32 read returns the raw 32 bits as an int, so -1 comes back as -1.
        in.readTag(); assertEquals(-1, in.readUInt32());
        in.readTag(); assertEquals(-7, in.readSFixed32());
        in.readTag(); assertEquals(-9L, in.readSFixed64());
        in.readTag(); assertEquals(-2, in.readSInt32());
        in.readTag(); assertEquals(Long.MIN_VALUE, in.readSInt64());
        in.readTag(); assertTrue(in.readBool());
        // 114 = 14 << 3 | 2: the bytes are written length-delimited.
        assertEquals(114, in.readTag()); assertArrayEquals(new byte[]{1, 2, 3}, in.readByteArray());
        in.readTag(); assertEquals(-300L, in.readInt64());
        // 130 = 16 << 3 | 2: the nested message comes with a length prefix, so it is read as bytes
        // and parsed on its own.
        assertEquals(130, in.readTag());
        CodedInputStream sub = CodedInputStream.newInstance(in.readByteArray());
        assertEquals(8, sub.readTag()); assertEquals(42, sub.readInt32()); assertTrue(sub.isAtEnd());
        // 139 = 17 << 3 | 3 opens a group and 140 = 17 << 3 | 4 closes it, so field 17's content
        // has no length prefix.
        assertEquals(139, in.readTag());
        assertEquals(8, in.readTag()); assertEquals(43, in.readInt32());
        assertEquals(140, in.readTag());
        assertTrue(in.isAtEnd());
        assertSame(w, out.a);
    }
}
