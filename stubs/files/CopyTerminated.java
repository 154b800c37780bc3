// Stands in for kotlin.io's private TerminateException, which ends File.copyRecursively.
package files;

import java.io.File;

import kotlin.io.FileSystemException;

public final class CopyTerminated extends FileSystemException {
    public CopyTerminated(File file) {
        super(file, null, null);
    }
}
