/*
 * Immutable snapshot of three network flags: online, validated and captive portal. equals compares
 * all three. hashCode folds them with a factor of 31, using 1231 for true and 1237 for false, so
 * equal snapshots hash alike. toString prints each flag by name, which makes two snapshots easy to
 * tell apart in logs.
 */
package apk.install;

public final class NetState {
    public final boolean captivePortal;
    public final boolean online;
    public final boolean validated;

    public NetState(boolean online, boolean validated, boolean captivePortal) {
        this.online = online;
        this.validated = validated;
        this.captivePortal = captivePortal;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetState)) {
            return false;
        }
        NetState netState = (NetState) obj;
        if (this.online != netState.online || this.validated != netState.validated || this.captivePortal != netState.captivePortal) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return ((((this.online ? 1231 : 1237) * 31) + (this.validated ? 1231 : 1237)) * 31) + (this.captivePortal ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "NetState(online=" + this.online + ", validated=" + this.validated + ", captivePortal=" + this.captivePortal + ")";
    }
}
