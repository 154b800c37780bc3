/*
 * Wraps a byte array in a value object: each instance holds its own copy, equals and hashCode
 * compare array contents, and toString renders the bytes as hex.
 */
package bytes;

import com.google.crypto.tink.subtle.Hex;

import java.util.Arrays;

public final class BytesValue {
    public final byte[] data;

    public BytesValue(byte[] bytes, int length) {
        // Only the first length bytes are copied, so a 10-byte buffer with length 4 gives a 4-byte
        // value; a length past bytes.length makes arraycopy throw.
        this.data = new byte[length];
        System.arraycopy(bytes, 0, this.data, 0, length);
    }

    public static BytesValue copyOf(byte[] data) {
        if (data == null) throw new NullPointerException("data must be non-null");
        return new BytesValue(data, data.length);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof BytesValue)) return false;
        return Arrays.equals(((BytesValue) o).data, this.data);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public final String toString() {
        return "Bytes(" + Hex.encode(this.data) + ")";
    }
}
