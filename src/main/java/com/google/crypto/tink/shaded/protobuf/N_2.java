/*
 * Either composes message-info factories or serialises field values through an m_2 writer,
 * depending on the constructor. The no-argument constructor keeps in a an M_2 holding v_2.b and a
 * factory looked up by reflection, falling back to b when the lookup throws. The m_2 constructor
 * stores the writer in a and sets the writer's a back to this object, so nested schemas write
 * through it. Each field method casts a to m_2, so it needs an instance built by that constructor;
 * on the other kind the cast throws ClassCastException.
 */
package com.google.crypto.tink.shaded.protobuf;

import java.lang.reflect.InvocationTargetException;

public final class N_2 {
    public static final v_2 b = new v_2(1);
    public final Object a;

    public N_2() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        S_2 factory;
        try {
            // Any exception, including a missing class, selects b instead.
            factory = (S_2) Class.forName("com.google.crypto.tink.shaded.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance").invoke(null);
        } catch (Exception ignored) {
            factory = b;
        }
        S_2 defaultFactory = v_2.b;
        S_2[] list = {defaultFactory, factory};
        M_2 composite = new M_2();
        composite.a = list;
        this.a = composite;
    }

    public N_2(m_2 codedOutput) {
        Internal.checkNotNull(codedOutput, "output");
        this.a = codedOutput;
        // This back-link is what k and h pass to schema.e for nested messages.
        codedOutput.a = this;
    }

    public void i(int fieldNumber, int value) {
        m_2 codedOutput = (m_2) this.a;
        codedOutput.h1(fieldNumber, 0);
        codedOutput.f1(value);
    }

    public void e(int fieldNumber, int value) {
        ((m_2) this.a).b1(fieldNumber, value);
    }

    public void j(int fieldNumber, long value) {
        ((m_2) this.a).j1(fieldNumber, value);
    }

    public void f(int fieldNumber, long value) {
        ((m_2) this.a).d1(fieldNumber, value);
    }

    public void g(int fieldNumber, float value) {
        m_2 codedOutput = (m_2) this.a;
        // The raw bits go to b1 just as e and l pass an int, so NaN bit patterns are kept as they
        // are.
        codedOutput.b1(fieldNumber, Float.floatToRawIntBits(value));
    }

    public void c(int fieldNumber, double value) {
        m_2 codedOutput = (m_2) this.a;
        codedOutput.d1(fieldNumber, Double.doubleToRawLongBits(value));
    }

    public void d(int fieldNumber, int value) {
        m_2 codedOutput = (m_2) this.a;
        codedOutput.h1(fieldNumber, 0);
        codedOutput.f1(value);
    }

    public void p(int fieldNumber, int value) {
        m_2 codedOutput = (m_2) this.a;
        codedOutput.h1(fieldNumber, 0);
        codedOutput.i1(value);
    }

    public void l(int fieldNumber, int value) {
        ((m_2) this.a).b1(fieldNumber, value);
    }

    public void m(int fieldNumber, long value) {
        ((m_2) this.a).d1(fieldNumber, value);
    }

    /**
     * For example, -1 becomes 1 and 1 becomes 2, since (-1 >> 31) ^ (-1 << 1) is -1 ^ -2, which is
     * 1.
     */
    public void n(int fieldNumber, int value) {
        m_2 codedOutput = (m_2) this.a;
        codedOutput.h1(fieldNumber, 0);
        // Zigzag encoding.
        codedOutput.i1(value >> 31 ^ value << 1);
    }

    public void o(int fieldNumber, long value) {
        // Zigzag encoding.
        ((m_2) this.a).j1(fieldNumber, value >> 63 ^ value << 1);
    }

    public void a(int fieldNumber, boolean value) {
        m_2 codedOutput = (m_2) this.a;
        codedOutput.h1(fieldNumber, 0);
        // A boolean is written as the single byte 1 or 0.
        codedOutput.Y0((byte) (value ? 1 : 0));
    }

    public void b(int fieldNumber, i_2 value) {
        m_2 codedOutput = (m_2) this.a;
        codedOutput.h1(fieldNumber, 2);
        codedOutput.a1(value);
    }

    public void q(int fieldNumber, long value) {
        ((m_2) this.a).j1(fieldNumber, value);
    }

    public void k(int fieldNumber, Object value, e0_2 schema) {
        a_2 message = (a_2) value;
        m_2 codedOutput = (m_2) this.a;
        codedOutput.h1(fieldNumber, 2);
        // The result of message.b(schema) is written before the nested fields, unlike h, which
        // writes nothing ahead of them.
        codedOutput.i1(message.b(schema));
        schema.e(message, codedOutput.a);
    }

    public void h(int fieldNumber, Object value, e0_2 schema) {
        a_2 message = (a_2) value;
        m_2 codedOutput = (m_2) this.a;
        // The nested fields are bracketed by h1 calls with 3 and 4, with no count written first.
        codedOutput.h1(fieldNumber, 3);
        schema.e(message, codedOutput.a);
        codedOutput.h1(fieldNumber, 4);
    }
}
