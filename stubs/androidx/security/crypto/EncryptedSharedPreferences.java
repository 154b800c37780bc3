// Stands in for androidx.security.crypto's EncryptedSharedPreferences (served as an AAR only): a plain
// stand-in, create() opens the app's SharedPreferences of that name. The encryption under the master key
// needs the device's key store, a host facility, so values are stored as given.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

public final class EncryptedSharedPreferences {
    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
