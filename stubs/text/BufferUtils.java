// Stands in for androidx.core's TypefaceCompatUtil.mmap: maps a content Uri read-only, or null.
package text;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class BufferUtils {
    public static MappedByteBuffer mapFile(Context ctx, Uri uri) {
        // Unlike androidx, which passes the caller's CancellationSignal here, this stub passes
        // null, so the open cannot be cancelled.
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r", null)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }
}
