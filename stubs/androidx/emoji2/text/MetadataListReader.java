// Stands in for emoji2's MetadataListReader: read(font) finds the emoji metadata in the font file.
package androidx.emoji2.text;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MetadataListReader {
    /** The font's 'meta' table entry 'Emji' (or 'emji'): a little-endian buffer at the FlatBuffer root. */
    public static ByteBuffer read(ByteBuffer font) throws IOException {
        ByteBuffer bb = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        bb.position(bb.position() + 4);
        int tables = bb.getShort() & 0xFFFF;
        if (tables > 100) {
            throw new IOException("Cannot read metadata.");
        }
        bb.position(bb.position() + 6);
        long meta = -1;
        for (int i = 0; i < tables; i++) {
            int tag = bb.getInt();
            bb.position(bb.position() + 4);
            long offset = bb.getInt() & 0xFFFFFFFFL;
            bb.position(bb.position() + 4);
            if (tag == 0x6D657461) {
                meta = offset;
                break;
            }
        }
        if (meta != -1) {
            bb.position((int) meta + 12);
            long maps = bb.getInt() & 0xFFFFFFFFL;
            for (long i = 0; i < maps; i++) {
                int tag = bb.getInt();
                long offset = bb.getInt() & 0xFFFFFFFFL;
                bb.getInt();
                if (tag == 0x456D6A69 || tag == 0x656D6A69) {
                    ByteBuffer out = font.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                    out.position((int) (meta + offset));
                    // Emoji2's read parses this buffer into a MetadataList and returns that, while
                    // this stub returns the buffer itself.
                    return out;
                }
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
