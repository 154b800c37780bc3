/*
 * Immutable holder for three strings, an API base plus two more settings, with value equality over
 * all three fields. equals compares each field null-safely, in the order the constructor takes
 * them.
 */
package apk.install;

import kotlin.jvm.internal.Intrinsics;

public final class AppConfig {

    public final String apiBase;

    public final String sentryDsn;

    public final String sentryRelease;

    public AppConfig(String apiBase, String sentryDsn, String sentryRelease) {
        this.apiBase = apiBase;
        this.sentryDsn = sentryDsn;
        this.sentryRelease = sentryRelease;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppConfig)) {
            return false;
        }
        AppConfig appConfig = (AppConfig) obj;
        return Intrinsics.areEqual(this.apiBase, appConfig.apiBase) && Intrinsics.areEqual(this.sentryDsn, appConfig.sentryDsn) && Intrinsics.areEqual(this.sentryRelease, appConfig.sentryRelease);
    }

    public final int hashCode() {
        // Uses the standard 31-multiplier combine: with field hashes 1, 2 and 3 the result is
        // (1*31+2)*31+3 = 1026. Each field is dereferenced, so hashing needs all three to be
        // non-null.
        return this.sentryRelease.hashCode() + ((this.sentryDsn.hashCode() + (this.apiBase.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Config(apiBase=" + this.apiBase + ", sentryDsn=" + this.sentryDsn + ", sentryRelease=" + this.sentryRelease + ")";
    }
}
