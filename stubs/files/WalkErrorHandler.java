// Stands in for kotlin.io's onFail lambda of File.copyRecursively (not public): asks onError, stops the walk on TERMINATE.
package files;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.io.OnErrorAction;
import kotlin.jvm.functions.Function2;

public final class WalkErrorHandler implements Function2<File, IOException, Unit> {
    public final CopyErrorHandler onError;

    public WalkErrorHandler(CopyErrorHandler onError) {
        this.onError = onError;
    }

    @Override
    public Unit invoke(File file, IOException e) {
        if (onError.onError(file, e) == OnErrorAction.TERMINATE) throw CopyErrorHandler.<RuntimeException>rethrow(new CopyTerminated(file));
        return Unit.INSTANCE;
    }
}
