/*
 * Immutable record of an installed version, its install time, a resolved flag and an offered
 * version, with value equality over all four. copy rebuilds a record that keeps version and
 * installedAt, while a bit mask chooses which of the other two fields come from the source.
 */
package apk.install;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledRecord {
    public final String version;
    public final long installedAt;
    public final boolean resolved;
    public final String offeredVersion;

    public InstalledRecord(String str, long j2, boolean z2, String str2) {
        Intrinsics.checkNotNullParameter(str2, "offeredVersion");
        this.version = str;
        this.installedAt = j2;
        this.resolved = z2;
        this.offeredVersion = str2;
    }

    /**
     * Bit 4 of i2 keeps the source's resolved flag and bit 8 keeps its offeredVersion, overriding
     * z2 or str. For example, copy(r, true, null, 8) gives resolved true with r.offeredVersion.
     * The non-null check on str runs after the mask is applied.
     */
    public static InstalledRecord copy(InstalledRecord installedRecord, boolean z2, String str, int i2) {
        if ((i2 & 4) != 0) {
            z2 = installedRecord.resolved;
        }
        if ((i2 & 8) != 0) {
            str = installedRecord.offeredVersion;
        }
        String str2 = installedRecord.version;
        Intrinsics.checkNotNullParameter(str2, "version");
        long j2 = installedRecord.installedAt;
        Intrinsics.checkNotNullParameter(str, "offeredVersion");
        return new InstalledRecord(str2, j2, z2, str);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstalledRecord)) {
            return false;
        }
        InstalledRecord installedRecord = (InstalledRecord) obj;
        return Intrinsics.areEqual(this.version, installedRecord.version) && this.installedAt == installedRecord.installedAt && this.resolved == installedRecord.resolved && Intrinsics.areEqual(this.offeredVersion, installedRecord.offeredVersion);
    }

    public final int hashCode() {
        // The long is folded by XORing its high and low 32 bits, and booleans map to 1231 or 1237,
        // matching Long.hashCode and Boolean.hashCode.
        int i = (this.version.hashCode() * 31 + (int) (this.installedAt ^ (this.installedAt >>> 32))) * 31;
        return this.offeredVersion.hashCode() + ((i + (this.resolved ? 1231 : 1237)) * 31);
    }

    public final String toString() {
        return "Record(version=" + this.version + ", installedAt=" + this.installedAt + ", resolved=" + this.resolved + ", offeredVersion=" + this.offeredVersion + ")";
    }
}
