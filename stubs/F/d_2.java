// Stands in for androidx.security.crypto's MasterKey.Builder: f() picks the AES-256-GCM scheme, b()
// builds the master key, given by its key-store alias. The key itself lives in the device's key store,
// a host facility that this plain stand-in does not reach.
package F;

import android.content.Context;

public final class d_2 {
    public String scheme;

    public d_2(Context ctx) {
    }

    public d_2 f() {
        scheme = "AES256_GCM";
        return this;
    }

    public String b() {
        if (scheme == null) {
            throw new IllegalArgumentException("build() called before setKeyGenParameterSpec or setKeyScheme.");
        }
        return "_androidx_security_master_key_";
    }
}
