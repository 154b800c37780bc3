/*
 * Keeps the stored store-update window's settings as final values set once by the constructor,
 * which copies each argument unchanged with no range checks, so any validation must happen before
 * construction.
 */
package apk.install;

/**
 * The stored store-update window (prefs "brix_update_window").
 */
public final class SchedulePolicy {
    public final boolean window;
    public final int hourLocal;
    public final int forceAfterDays;
    public final int windowMinutes;
    public final boolean force;

    public SchedulePolicy(boolean window, int hourLocal, int forceAfterDays, int windowMinutes, boolean force) {
        this.window = window;
        this.hourLocal = hourLocal;
        this.forceAfterDays = forceAfterDays;
        this.windowMinutes = windowMinutes;
        this.force = force;
    }
}
