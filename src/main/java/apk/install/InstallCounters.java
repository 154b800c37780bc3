/*
 * Holds two static counters, both starting at zero, that any thread can update atomically.
 */
package apk.install;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class InstallCounters {
    public static final AtomicInteger renderProcessGone = new AtomicInteger(0);
    public static final AtomicInteger blockedNavigations = new AtomicInteger(0);
}
