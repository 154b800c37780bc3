/*
 * Rewrites the log file from Network2.logFile, keeping only lines stamped after sinceMillis and
 * writing them back in their original order. Each line is parsed as JSON and its "t" field is
 * read. A line that fails to parse, lacks "t" or has a negative value counts as Long.MAX_VALUE and
 * is kept.
 */
package apk.install;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public final class LogTrimTask implements kotlin.jvm.functions.Function0 {
    public final Context context;
    public final long sinceMillis;

    public LogTrimTask(Context context, long sinceMillis) {
        this.context = context;
        this.sinceMillis = sinceMillis;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        File file = Network2.logFile(this.context);
        Iterable lines = Network2.readLines(file);
        ArrayList arrayList = new ArrayList();
        for (Object obj : lines) {
            String str = (String) obj;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "line");
            Long timestamp = null;
            try {
                long optLong = new JSONObject(str).optLong("t", -1L);
                Long boxed = Long.valueOf(optLong);
                if (optLong < 0) {
                    boxed = null;
                }
                timestamp = boxed;
            } catch (Throwable unused) {
            }
            // The comparison is strictly greater: with sinceMillis 1000, a line with t 1000 is
            // dropped and one with t 1001 is kept.
            if ((timestamp != null ? timestamp.longValue() : Long.MAX_VALUE) > this.sinceMillis) {
                arrayList.add(obj);
            }
        }
        Network2.writeLines(file, arrayList);
        return kotlin.Unit.INSTANCE;
    }
}
