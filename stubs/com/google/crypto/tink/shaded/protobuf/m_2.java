// Stands in for protobuf's CodedOutputStream (its array encoder): the same wire format into buffer from position.
package com.google.crypto.tink.shaded.protobuf;

public class m_2 {
    public N_2 a;
    public final byte[] buffer;
    public int position;

    public m_2(byte[] buffer) {
        this.buffer = buffer;
    }

    // write(byte); a full buffer throws ArrayIndexOutOfBoundsException.
    public void Y0(byte value) {
        this.buffer[this.position++] = value;
    }

    // writeTag
    public void h1(int fieldNumber, int wireType) {
        i1((fieldNumber << 3) | wireType);
    }

    // writeUInt32NoTag
    public void i1(int value) {
        while ((value & ~0x7F) != 0) {
            Y0((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        Y0((byte) value);
    }

    // writeUInt64NoTag
    public void k1(long value) {
        while ((value & ~0x7FL) != 0) {
            Y0((byte) (((int) value & 0x7F) | 0x80));
            value >>>= 7;
        }
        Y0((byte) value);
    }

    // writeInt32NoTag: a negative value takes the 10-byte varint64 form.
    public void f1(int value) {
        if (value >= 0) i1(value);
        else k1(value);
    }

    // writeFixed32, little-endian
    public void b1(int fieldNumber, int value) {
        h1(fieldNumber, 5);
        for (int shift = 0; shift < 32; shift += 8) Y0((byte) (value >> shift));
    }

    // writeFixed64, little-endian
    public void d1(int fieldNumber, long value) {
        h1(fieldNumber, 1);
        for (int shift = 0; shift < 64; shift += 8) Y0((byte) (value >> shift));
    }

    // writeUInt64
    public void j1(int fieldNumber, long value) {
        h1(fieldNumber, 0);
        k1(value);
    }

    // writeBytesNoTag: length, then the bytes.
    public void a1(i_2 value) {
        h_2 bytes = (h_2) value;
        int size = bytes.size();
        i1(size);
        System.arraycopy(bytes.d, bytes.l(), this.buffer, this.position, size);
        this.position += size;
    }
}
