// Stands in for androidx.security.crypto's MasterKey (served as an AAR only): its Builder gives the master
// key, known by its key-store alias. The key itself lives in the device's key store, a host facility that
// this plain stand-in does not reach.
package androidx.security.crypto;

import android.content.Context;

public final class MasterKey {
    public enum KeyScheme { AES256_GCM }

    public final String alias;

    MasterKey(String alias) {
        this.alias = alias;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public MasterKey build() {
            return new MasterKey("_androidx_security_master_key_");
        }
    }
}
