/*
 * One function object whose kind picks a small probe on its argument. The probes are the app's own
 * signer SHA-256 set, the first 16 characters of a string, the free bytes on a file's volume, a
 * byte as two hex digits, or device info from the bridge. Each case casts the argument to the type
 * it expects, so a wrong type throws ClassCastException. Failures inside the signer and free-space
 * probes become an empty set or -1 rather than exceptions.
 */
package apk.install;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;

import com.elnonor.player.BrixBridge;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

public final class DeviceProbe implements kotlin.jvm.functions.Function1 {
    public final int kind;

    public DeviceProbe(int kind) {
        this.kind = kind;
    }

    @Override public final Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                Context context = (Context) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
                Object signers;
                try {
                    // API 28 and later request signing certificates; older versions request the
                    // legacy signatures flag.
                    signers = ApkInstaller.signerSha256Set(context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES));
                } catch (Throwable th) {
                    signers = new kotlin.Result.Failure(th);
                }
                // Any failure to read the signers yields an empty set.
                return (Set) (signers instanceof kotlin.Result.Failure ? kotlin.collections.SetsKt.emptySet() : signers);
            }
            case 1:
                String str = (String) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "it");
                // A string shorter than 16 characters comes back whole.
                return kotlin.text.StringsKt.take(str, 16);
            case 2: {
                long availableBytes;
                File file = (File) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(file, "it");
                try {
                    // -1 marks a path StatFs cannot read, so callers can tell it apart from zero
                    // free bytes.
                    availableBytes = new StatFs(file.getAbsolutePath()).getAvailableBytes();
                } catch (Throwable th2) {
                    availableBytes = -1L;
                }
                return availableBytes;
            }
            case 3: {
                byte value = (byte) obj;
                // %02x keeps a leading zero, so 10 gives "0a". A negative byte is printed
                // unsigned, so -1 gives "ff".
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
                return hex;
            }
            case 4:
                Context context2 = (Context) obj;
                return BrixBridge.deviceInfo(context2);
            // Every kind above 4 repeats the free-space probe of kind 2.
            default: {
                long availableBytes2;
                File file2 = (File) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(file2, "it");
                try {
                    availableBytes2 = new StatFs(file2.getAbsolutePath()).getAvailableBytes();
                } catch (Throwable th3) {
                    availableBytes2 = -1L;
                }
                return availableBytes2;
            }
        }
    }
}
