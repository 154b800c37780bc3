// Stands in for androidx.security.crypto's MasterKey.Builder: f() picks the AES-256-GCM scheme (the only
// one, so here it just returns the builder), b() builds the master key, given by its key-store alias. The
// key itself lives in the device's key store, a host facility that this plain stand-in does not reach.
package F;

import android.content.Context;

public final class d_2 {
    public d_2(Context ctx) {
    }

    public d_2 f() {
        return this;
    }

    public String b() {
        return "_androidx_security_master_key_";
    }
}
