package apk.install;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.elnonor.player.BrixBridge;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

/**
 * One function object whose behaviour depends on kind. obj must have the type that case expects,
 * or the cast throws.
 */
public final class DeviceProbe implements j0.b {
    public final int kind;

    public DeviceProbe(int kind) {
        this.kind = kind;
    }

    @Override public final Object a(Object obj) {
        switch (kind) {
            case 0: {
                Context context = (Context) obj;
                k0.b.e(context, "ctx");
                DeviceProbe signerProbe = ApkInstaller.signerProbe;
                Object signers;
                try {
                    // 134217728 is GET_SIGNING_CERTIFICATES (API 28+); 64 is GET_SIGNATURES on
                    // older releases.
                    signers = ApkInstaller.signerSha256Set(context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? 134217728 : 64));
                } catch (Throwable th) {
                    signers = new d0.c_2(th);
                }
                // Any failure to read the signers yields e0.r_2.a.
                return (Set) (signers instanceof d0.c_2 ? e0.r_2.a : signers);
            }
            case 1:
                String str = (String) obj;
                k0.b.e(str, "it");
                return n0.d_2.S(str, 16);
            case 2: {
                long availableBytes;
                File file = (File) obj;
                k0.b.e(file, "it");
                try {
                    availableBytes = new StatFs(file.getAbsolutePath()).getAvailableBytes();
                } catch (Throwable th2) {
                    // -1 marks an unreadable path, which keeps it distinct from a volume with 0
                    // bytes free.
                    availableBytes = -1L;
                }
                return availableBytes;
            }
            case 3: {
                byte value = (byte) obj;
                // Always two lowercase hex digits; negative bytes format unsigned, for example -1
                // gives "ff".
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
                return hex;
            }
            case 4:
                Context context2 = (Context) obj;
                return BrixBridge.deviceInfo(context2);
            // Same free-space probe as case 2.
            default: {
                long availableBytes2;
                File file2 = (File) obj;
                k0.b.e(file2, "it");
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
