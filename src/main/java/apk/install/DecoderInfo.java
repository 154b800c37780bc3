/*
 * Immutable record of one decoder: its name, MIME type, instance limit and two capability flags,
 * with value equality over all five fields. equals compares name and mime null-tolerantly and the
 * rest directly. hashCode folds the fields with a factor of 31 and uses 1231 and 1237 for true and
 * false, as Boolean.hashCode does. Because it calls name.hashCode() and mime.hashCode() directly,
 * both must be non-null for hashing, even though equals accepts nulls.
 */
package apk.install;

public final class DecoderInfo {
    public final boolean software;
    public final boolean supports4k;
    public final int maxInstances;
    public final String mime;
    public final String name;

    public DecoderInfo(String name, String mime, int maxInstances, boolean supports4k, boolean software) {
        this.name = name;
        this.mime = mime;
        this.maxInstances = maxInstances;
        this.supports4k = supports4k;
        this.software = software;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DecoderInfo)) {
            return false;
        }
        DecoderInfo decoderInfo = (DecoderInfo) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, decoderInfo.name) || !kotlin.jvm.internal.Intrinsics.areEqual(this.mime, decoderInfo.mime) || this.maxInstances != decoderInfo.maxInstances || this.supports4k != decoderInfo.supports4k || this.software != decoderInfo.software) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (((((((this.name.hashCode() * 31) + this.mime.hashCode()) * 31) + this.maxInstances) * 31) + (this.supports4k ? 1231 : 1237)) * 31) + (this.software ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "DecoderInfo(name=" + this.name + ", mime=" + this.mime + ", maxInstances=" + this.maxInstances + ", supports4k=" + this.supports4k + ", software=" + this.software + ")";
    }
}
