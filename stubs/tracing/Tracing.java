// Stands in for androidx.core's TraceCompat: callers read state before android.os.Trace calls only to
// load this class; the value is not used.
package tracing;

public final class Tracing {
    public static int state;
}
