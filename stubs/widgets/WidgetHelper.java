// Stands in for an appcompat class whose only use left is as a Runnable payload that is null-checked
// (ServerRunnable's default case).
package widgets;

public final class WidgetHelper {
}
