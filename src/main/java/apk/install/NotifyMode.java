package apk.install;

/**
 * How a relaunch reaches the screen: a direct activity start, a full-screen-intent notification,
 * or not at all.
 */
public enum NotifyMode {
    DIRECT,
    FULL_SCREEN_INTENT,
    NONE
}
