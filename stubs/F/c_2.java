// Stands in for androidx.security.crypto's EncryptedSharedPreferences: a plain stand-in over the app's
// SharedPreferences named brix.secure. The encryption under the master key needs the device's key store,
// a host facility, so values are stored as given.
package F;

import android.content.Context;
import android.content.SharedPreferences;

public final class c_2 {
    public final SharedPreferences prefs;

    c_2(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static c_2 a(Context ctx, String masterKey) {
        return new c_2(ctx.getSharedPreferences("brix.secure", Context.MODE_PRIVATE));
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
