// Stands in for kotlin.io's default onError of File.copyRecursively (not public): rethrows the error.
package files;

import java.io.File;
import java.io.IOException;

import kotlin.io.OnErrorAction;

public final class CopyErrorHandler {
    public static final CopyErrorHandler INSTANCE = new CopyErrorHandler();

    public OnErrorAction onError(File file, IOException e) {
        throw CopyErrorHandler.<RuntimeException>rethrow(e);
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
