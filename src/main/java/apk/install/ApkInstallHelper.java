/*
 * Bundles several unrelated operations in one class, most of them chosen by the kind value fixed
 * at construction. The no-argument invoke returns a timestamp, BrixBridge snapshots, a thread
 * dump, a bitmap or a main-thread Handler. The two-argument invoke reads the signer set of an APK
 * archive, createPrimitive builds a chunked MAC, and parseKeyParameters turns a proto key
 * serialization into a typed AEAD or MAC key. installApk ignores kind: it validates the expected
 * SHA-256, checks free space and transfer backoff, downloads to the cache directory, verifies hash
 * and signer, clears failure counters and commits the install, deleting the downloaded file
 * whatever the outcome.
 */
package apk.install;

import aead.AesEaxParameters;
import aead.AesGcmParameters;
import aead.AesGcmSivParameters;
import com.google.crypto.tink.aead.ChaCha20Poly1305Key;
import aead.Variant;
import com.google.crypto.tink.aead.XChaCha20Poly1305Key;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bytes.BytesValue;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import com.elnonor.player.BrixBridge;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

import java.io.File;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.crypto.tink.Key;
import keyset.KeyBuilder;

import com.google.crypto.tink.mac.AesCmacKey;
import com.google.crypto.tink.mac.AesCmacParameters;
import mac.CmacVariants;
import com.google.crypto.tink.mac.HmacKey;
import com.google.crypto.tink.mac.HmacParameters;
import mac.HmacVariants;

import org.json.JSONArray;

import kotlin.Result;

import com.google.crypto.tink.mac.ChunkedMac;
import com.google.crypto.tink.mac.internal.ChunkedAesCmacImpl;
import com.google.crypto.tink.mac.internal.ChunkedHmacImpl;

import com.google.crypto.tink.proto.AesCmacKeyOrBuilder;
import com.google.crypto.tink.proto.AesEaxKey;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.AesGcmSivKey;
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters;
import com.google.crypto.tink.proto.HmacKeyOrBuilder;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters;

import secret.SecretBytes;

import serial.ProtoKeySerialization;
import com.google.crypto.tink.internal.Serialization;

import kotlin.text.StringsKt;

// Small function objects selected by kind: suppliers, APK signer lookup and
// install, and key parsing.
public final class ApkInstallHelper implements Function0<Object>, Function2<Object, Object, Object> {
    /**
     * Selects what invoke, createPrimitive and parseKeyParameters do; each method reads its own
     * set of values and sends every other value to its default branch.
     */
    public final int kind;

    /**
     * The kind is final, so every call on an instance takes the same branch of invoke,
     * createPrimitive and parseKeyParameters.
     */
    public ApkInstallHelper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kinds 2 to 8 each return one value; any other kind, including 0, 1 and the values the
        // other methods use, falls through to the Handler default.
        switch (kind) {
        // Wall-clock milliseconds since the epoch, boxed as a Long because invoke returns Object.
        case 2: return Long.valueOf(System.currentTimeMillis());
        // Kinds 3 to 6 delegate to BrixBridge's static accessors and return whatever those give.
        case 3: return BrixBridge.currentStatus();
        case 4: return BrixBridge.currentConfig();
        case 5: return BrixBridge.currentNetwork();
        case 6: return BrixBridge.currentDevice();
        case 7: {
            // One entry per thread, each with its full stack, in the comparator's order.
            Map<Thread, StackTraceElement[]> dump = Thread.getAllStackTraces();
            JSONArray threads = new JSONArray();
            for (Map.Entry<Thread, StackTraceElement[]> entry
                    : (List<Map.Entry<Thread, StackTraceElement[]>>) CollectionsKt.sortedWith(dump.entrySet(), new ThreadComparator(0))) {
                Thread t = entry.getKey();
                StackTraceElement[] frames = entry.getValue();
                // Each entry has a header such as "main" prio=5 tid=1 RUNNABLE, followed by one
                // tab-indented "at" line per frame.
                StringBuilder sb = new StringBuilder("\"").append(t.getName())
                        .append("\" prio=").append(t.getPriority())
                        .append(" tid=").append(t.getId())
                        .append(' ').append(t.getState());
                for (StackTraceElement f : frames) sb.append("\n\tat ").append(f.toString());
                threads.put(sb.toString());
            }
            return threads;
        }
        case 8: {
            // Each call allocates a new 1x1 ARGB_8888 bitmap, and the caller owns it.
            Bitmap tmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            return tmp;
        }
        default: {
            // A Handler on the main looper, so work posted to it runs on the UI thread whichever
            // thread called invoke.
            return new Handler(Looper.getMainLooper());
        }
        }
    }

    // Signers of the APK archive, or an empty set when it cannot be read.
    @Override
    public Object invoke(Object obj, Object apkFile) {
        // Both casts happen before the try, so a wrong argument type throws ClassCastException to
        // the caller instead of producing an empty set.
        Context c = (Context) obj;
        File apk = (File) apkFile;
        Object signers;
        try {
            // API 28 and later request signing certificates and older releases request the legacy
            // signatures flag; signerSha256Set turns the archive info into the signer set.
            signers = ApkInstaller.signerSha256Set(c.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES));
        } catch (Throwable e) {
            // Any throw, whether from reading the archive or from building the set, is kept as a
            // Kotlin Result.Failure instead of being propagated.
            signers = new Result.Failure(e);
        }
        Set none = SetsKt.emptySet();
        // A failure collapses to an empty set, so a caller cannot tell an unreadable archive from
        // one that has no signers.
        return (Set) (signers instanceof Result.Failure ? none : signers);
    }

    public Object createPrimitive(Key key) throws GeneralSecurityException {
        // Kind 15 builds AES-CMAC and every other kind builds HMAC, so the key must match the
        // branch or the cast throws ClassCastException.
        switch (kind) {
        case 15: {
            AesCmacKey cmacKey = (AesCmacKey) key;
            ChunkedMac primitive = new ChunkedAesCmacImpl(cmacKey);
            // The primitive is returned only when AES-CMAC is allowed, which excludes FIPS-only
            // mode; otherwise this throws.
            if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_NOT_FIPS.isCompatible()) throw new GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.");
            return primitive;
        }
        default: {
            HmacKey hmacKey = (HmacKey) key;
            ChunkedMac primitive = new ChunkedHmacImpl(hmacKey);
            // Under FIPS, HMAC is allowed only when the BoringCrypto module is available;
            // otherwise this throws and the primitive is not returned.
            if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_REQUIRES_BORINGCRYPTO.isCompatible()) throw new GeneralSecurityException("Can not use HMAC in FIPS-mode, as BoringCrypto module is not available.");
            return primitive;
        }
        }
    }

    /**
     * Checks run in this order: hash format, free space, transfer backoff, download, hash, signer.
     * Any refusal or throw returns false, and only a completed commitApkInstall returns true.
     */
    public Boolean installApk(Object contextArg, Object urlArg, Object shaArg) {
        // These casts happen before the outer try, so a wrong argument type reaches the caller as
        // ClassCastException instead of returning false.
        Context c = (Context) contextArg;
        String u = (String) urlArg, s = (String) shaArg;
        try {
            // Checked first, so a missing or malformed hash is refused before any disk, backoff or
            // network work.
            if (!ApkInstaller.isValidSha256(s)) {
                Log.w("BrixApk", "apk install refused: missing/malformed expected sha256");
                return Boolean.valueOf(false);
            }
            DeviceProbe freeSpace = ApkInstaller.freeSpaceProbe;
            // Free space is measured on the cache directory because the APK is spooled there.
            long free = ((Number) freeSpace.invoke(c.getCacheDir())).longValue();
            // 100663296 bytes is 96 MiB. A negative reading skips the check, so only a known low
            // value refuses: 50000000 refuses, while -1 continues.
            if (free >= 0L && free < 100663296L) {
                Log.w("BrixApk", "apk install refused: low disk (free=" + freeSpace.invoke(c.getCacheDir()) + "B < 100663296)");
                // Reporting is best effort; a throw from reportIssue is swallowed, so the refusal
                // still returns false.
                try {
                    Network2.reportIssue(c, "apk-install-lowdisk",
                            "refused APK install: free=" + freeSpace.invoke(c.getCacheDir()) + "B below the 100663296B spool+install floor",
                            "apk-update", null);
                } catch (Throwable ignored) { }
                return Boolean.valueOf(false);
            }
            long backoff = ApkInstaller.transferBackoffRemaining(c);
            // The log turns the remaining milliseconds into whole minutes by integer division, so
            // 150000 ms shows as 2 min.
            if (backoff > 0) {
                Log.w("BrixApk", "apk install held off: " + ApkInstaller.transferBackoffRemaining(c) / 60000 + " min of transfer backoff left");
                return Boolean.valueOf(false);
            }
            // nanoTime gives each attempt a fresh file name in the cache directory.
            File target = new File(c.getCacheDir(), "brix-apk-" + System.nanoTime() + ".apk");
            try {
                // A false result covers a failed, empty or oversized download; the 209715200-byte
                // ceiling in the message is 200 MiB.
                if (!ApkInstaller.downloadApk(target, u)) {
                    Log.w("BrixApk", "apk download failed/empty/oversized");
                    ApkInstaller.recordTransferFailure(c, "apk-download-failed", "APK download failed, empty or over the 209715200B ceiling");
                    return Boolean.valueOf(false);
                }
                Object hash;
                try {
                    // A throw while hashing becomes a Result.Failure, which turns into an empty
                    // string and appears as "unreadable" in the failure record.
                    hash = ApkInstaller.sha256Hex(target);
                } catch (Throwable th) {
                    hash = new Result.Failure(th);
                }
                String got = (String) (hash instanceof Result.Failure ? "" : hash);
                // The comparison is case-insensitive against the trimmed expected value, so
                // surrounding whitespace or uppercase hex in the argument still matches.
                if (!got.equalsIgnoreCase(StringsKt.trim((CharSequence) s).toString())) {
                    Log.w("BrixApk", "apk sha256 mismatch \u2014 refusing");
                    String hx = (StringsKt.trim((CharSequence) s).toString().toLowerCase(Locale.ROOT)), gp = got.length() == 0 ? "unreadable" : got;
                    Object len;
                    try {
                        len = Long.valueOf(target.length());
                    } catch (Throwable th) {
                        len = new Result.Failure(th);
                    }
                    // The record keeps only the first 16 characters of each hash plus the file
                    // size, which is -1 when the length cannot be read.
                    ApkInstaller.recordTransferFailure(c, "apk-hash-mismatch", "APK sha256 mismatch: expected=" + StringsKt.take(hx, 16) + "\u2026 got=" + StringsKt.take(gp, 16) + "\u2026 size=" + (len instanceof Result.Failure ? -1L : len) + "B");
                    return Boolean.valueOf(false);
                }
                // When signers of the installed build are known, the new APK must share one of them.
                Set<String> installed = (Set<String>) ApkInstaller.installedSigners.invoke(c);
                Set<String> pkg = (Set<String>) ApkInstaller.archiveSigners.invoke(c, target);
                // An empty installed set skips this check. Otherwise an empty archive set fails,
                // and installed {A, B} with archive {B} passes because B is shared.
                if (!installed.isEmpty()) {
                    boolean sharesSigner = false;
                    if (!pkg.isEmpty()) {
                        for (String signer : installed) {
                            if (pkg.contains(signer)) {
                                sharesSigner = true;
                                break;
                            }
                        }
                    }
                    if (!sharesSigner) {
                        // A signer mismatch is reported with the expected hash; unlike download
                        // and hash failures, it does not go through recordTransferFailure.
                        ApkInstaller.reportSignerMismatch(c, s);
                        return Boolean.valueOf(false);
                    }
                }
                // Reset the transfer-failure counters before installing.
                try {
                    // The preference cleanup is best effort, so a throw here does not stop the
                    // install.
                    c.getApplicationContext().getSharedPreferences("brix.apk", Context.MODE_PRIVATE)
                        .edit().remove("xferFails")
                        .remove("xferFailAt").apply();
                } catch (Throwable ignored) { }
                // commitApkInstall must be finished with the target file when it returns, because the
                // finally block deletes it right after.
                ApkInstaller.commitApkInstall(c, target, s);
                // Returns true only when commitApkInstall returns without throwing; a throw from
                // it goes to the outer catch and yields false.
                return Boolean.valueOf(true);
            } finally {
                // Runs on every return and throw once the target is named, refusals included, so
                // no downloaded APK stays in the cache; a failed delete is ignored.
                try { target.delete(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            // The catch is on Throwable, so errors as well as exceptions are logged with their
            // class and message and turned into false.
            Log.w("BrixApk", "apk install failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Boolean.valueOf(false);
        }
    }

    public Key parseKeyParameters(Serialization serialization) throws GeneralSecurityException {
        // Kinds 10 to 14 parse AEAD keys, 16 parses AES-CMAC and every other kind parses HMAC.
        // Each branch checks the type URL, parses the proto, requires version 0, validates sizes,
        // maps the output prefix and builds the key with the serialization's id requirement.
        switch (kind) {
        case 10: {
            ProtoKeySerialization proto = (ProtoKeySerialization) serialization;
            // A wrong type URL throws IllegalArgumentException from outside the try, so it is not
            // converted to GeneralSecurityException.
            if (!proto.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
                throw new IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
            }
            try {
                AesEaxKey key = AesEaxKey.parseFrom(proto.value, ExtensionRegistryLite.getEmptyRegistry());
                if (key.getVersion() != 0) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                // The no-prefix default is what the prefix switch keeps for ordinal 3.
                Variant variant = Variant.EAX_NO_PREFIX;
                int size = key.getKeyValue().size();
                // AES keys of 16, 24 or 32 bytes are accepted; a 20-byte key, for example, throws.
                if (size != 16 && size != 24 && size != 32) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(size)));
                }
                int ivSize = key.getParams().getIvSize();
                if (ivSize != 12 && ivSize != 16) {
                    throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", Integer.valueOf(ivSize)));
                }
                OutputPrefixType prefixType = proto.outputPrefixType;
                // Ordinal 1 selects TINK, ordinals 2 and 4 select CRUNCHY, 3 keeps no prefix, and
                // any other ordinal, 0 included, throws.
                switch (prefixType.ordinal()) {
                    case 1:
                        variant = Variant.EAX_TINK;
                        break;
                    case 2:
                    case 4:
                        variant = Variant.EAX_CRUNCHY;
                        break;
                    case 3:
                        break;
                    default:
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }
                // The tag size is fixed at 16 bytes, while key and IV sizes come from the parsed
                // proto.
                AesEaxParameters parameters = new AesEaxParameters(size, ivSize, 16, variant);
                // The builder receives the parameters, the key bytes wrapped as SecretBytes and
                // the id requirement before buildAesEaxKey assembles them.
                KeyBuilder builder = new KeyBuilder(2);
                builder.secret = null;
                builder.idOrVariant = null;
                builder.params = parameters;
                builder.secret = new SecretBytes(BytesValue.copyOf(key.getKeyValue().toByteArray()));
                builder.idOrVariant = proto.idRequirement;
                return builder.buildAesEaxKey();
            } catch (InvalidProtocolBufferException e) {
                throw new GeneralSecurityException("Parsing AesEaxcKey failed");
            }
        }
        case 11: {
            ProtoKeySerialization proto = (ProtoKeySerialization) serialization;
            if (!proto.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
                throw new IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters");
            }
            try {
                AesGcmKey key = AesGcmKey.parseFrom(proto.value, ExtensionRegistryLite.getEmptyRegistry());
                if (key.getVersion() != 0) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                Variant variant = Variant.GCM_NO_PREFIX;
                int keySizeBytes = key.getKeyValue().size();
                if (keySizeBytes != 16 && keySizeBytes != 24 && keySizeBytes != 32) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(keySizeBytes)));
                }
                OutputPrefixType prefixType = proto.outputPrefixType;
                // Uses the same prefix mapping as the EAX branch, with GCM variants.
                switch (prefixType.ordinal()) {
                    case 1:
                        variant = Variant.GCM_TINK;
                        break;
                    case 2:
                    case 4:
                        variant = Variant.GCM_CRUNCHY;
                        break;
                    case 3:
                        break;
                    default:
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }
                // No IV size is read from the proto: these parameters always use a 12-byte IV and
                // a 16-byte tag.
                AesGcmParameters parameters = new AesGcmParameters(keySizeBytes, 12, 16, variant);
                KeyBuilder builder = new KeyBuilder(3);
                builder.secret = null;
                builder.idOrVariant = null;
                builder.params = parameters;
                builder.secret = new SecretBytes(BytesValue.copyOf(key.getKeyValue().toByteArray()));
                builder.idOrVariant = proto.idRequirement;
                return builder.buildAesGcmKey();
            } catch (InvalidProtocolBufferException e) {
                throw new GeneralSecurityException("Parsing AesGcmKey failed");
            }
        }
        case 12: {
            ProtoKeySerialization proto = (ProtoKeySerialization) serialization;
            if (!proto.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesGcmSivKey")) {
                throw new IllegalArgumentException("Wrong type URL in call to AesGcmSivParameters.parseParameters");
            }
            try {
                AesGcmSivKey key = AesGcmSivKey.parseFrom(proto.value, ExtensionRegistryLite.getEmptyRegistry());
                if (key.getVersion() != 0) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                Variant variant = Variant.GCM_SIV_NO_PREFIX;
                final int size = key.getKeyValue().size();
                // Only 16- or 32-byte keys are accepted here, so a 24-byte key that the EAX and
                // GCM branches allow is rejected.
                if (size != 16 && size != 32) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", Integer.valueOf(size)));
                }
                OutputPrefixType prefixType = proto.outputPrefixType;
                switch (prefixType.ordinal()) {
                    case 1:
                        variant = Variant.GCM_SIV_TINK;
                        break;
                    case 2:
                    case 4:
                        variant = Variant.GCM_SIV_CRUNCHY;
                        break;
                    case 3:
                        break;
                    default:
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }
                // These parameters take only the key size and the variant; no IV or tag size is
                // set.
                AesGcmSivParameters parameters = new AesGcmSivParameters(size, variant);
                KeyBuilder builder = new KeyBuilder(4);
                builder.secret = null;
                builder.idOrVariant = null;
                builder.params = parameters;
                builder.secret = new SecretBytes(BytesValue.copyOf(key.getKeyValue().toByteArray()));
                builder.idOrVariant = proto.idRequirement;
                return builder.buildAesGcmSivKey();
            } catch (InvalidProtocolBufferException ex) {
                throw new GeneralSecurityException("Parsing AesGcmSivKey failed");
            }
        }
        case 13: {
            ProtoKeySerialization proto = (ProtoKeySerialization) serialization;
            if (!proto.typeUrl.equals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key")) {
                throw new IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters");
            }
            try {
                com.google.crypto.tink.proto.ChaCha20Poly1305Key key = com.google.crypto.tink.proto.ChaCha20Poly1305Key.parseFrom(proto.value, ExtensionRegistryLite.getEmptyRegistry());
                if (key.getVersion() != 0) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                OutputPrefixType prefixType = proto.outputPrefixType;
                Variant variant;
                // No key size is read in this branch. The variant has no default, so ordinal 3
                // must set the no-prefix variant explicitly.
                switch (prefixType.ordinal()) {
                    case 1:
                        variant = Variant.CHACHA_TINK;
                        break;
                    case 2:
                    case 4:
                        variant = Variant.CHACHA_CRUNCHY;
                        break;
                    case 3:
                        variant = Variant.CHACHA_NO_PREFIX;
                        break;
                    default:
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }
                // The value field of the shared Variant is cast to the ChaCha20Poly1305Parameters
                // variant type, and SecretBytes.value supplies the key bytes that create takes.
                return ChaCha20Poly1305Key.create(
                    (ChaCha20Poly1305Parameters.Variant) variant.value,
                    new SecretBytes(BytesValue.copyOf(key.getKeyValue().toByteArray())).value,
                    proto.idRequirement
                );
            } catch (InvalidProtocolBufferException e) {
                throw new GeneralSecurityException("Parsing ChaCha20Poly1305Key failed");
            }
        }
        case 14: {
            ProtoKeySerialization proto = (ProtoKeySerialization) serialization;
            if (!proto.typeUrl.equals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key")) {
                throw new IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters");
            }
            try {
                com.google.crypto.tink.proto.XChaCha20Poly1305Key key = com.google.crypto.tink.proto.XChaCha20Poly1305Key.parseFrom(proto.value, ExtensionRegistryLite.getEmptyRegistry());
                if (key.getVersion() != 0) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                OutputPrefixType prefixType = proto.outputPrefixType;
                Variant variant;
                switch (prefixType.ordinal()) {
                    case 1:
                        variant = Variant.XCHACHA_TINK;
                        break;
                    case 2:
                    case 4:
                        variant = Variant.XCHACHA_CRUNCHY;
                        break;
                    case 3:
                        variant = Variant.XCHACHA_NO_PREFIX;
                        break;
                    default:
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }
                // Works the same way as the ChaCha20-Poly1305 branch, using the XChaCha type URL,
                // proto and variants.
                return XChaCha20Poly1305Key.create((XChaCha20Poly1305Parameters.Variant) variant.value, new SecretBytes(BytesValue.copyOf(key.getKeyValue().toByteArray())).value, proto.idRequirement);
            } catch (InvalidProtocolBufferException ex) {
                throw new GeneralSecurityException("Parsing XChaCha20Poly1305Key failed");
            }
        }
        case 16: {
            ProtoKeySerialization proto = (ProtoKeySerialization) serialization;
            if (!proto.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesCmacKey")) {
                throw new IllegalArgumentException("Wrong type URL in call to AesCmacParameters.parseParameters");
            }
            try {
                AesCmacKeyOrBuilder key = com.google.crypto.tink.proto.AesCmacKey.parseFrom(proto.value, ExtensionRegistryLite.getEmptyRegistry());
                if (key.getVersion() != 0) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                // Parameters are built first with a KeyBuilder of kind 6. The variant starts as
                // NO_PREFIX, key and tag sizes come from the proto, and then the variant mapped
                // from the output prefix replaces the default.
                KeyBuilder paramsBuilder = new KeyBuilder(6);
                paramsBuilder.params = null;
                paramsBuilder.secret = null;
                paramsBuilder.idOrVariant = AesCmacParameters.Variant.NO_PREFIX;
                paramsBuilder.setKeySizeBytes(key.getKeyValue().size());
                paramsBuilder.setTagSizeBytes(key.getParams().getTagSize());
                paramsBuilder.idOrVariant = CmacVariants.fromOutputPrefix(proto.outputPrefixType);
                AesCmacParameters params = paramsBuilder.buildAesCmacParameters();
                KeyBuilder builder = new KeyBuilder(5);
                builder.secret = null;
                builder.idOrVariant = null;
                builder.params = params;
                builder.secret = new SecretBytes(BytesValue.copyOf(key.getKeyValue().toByteArray()));
                builder.idOrVariant = proto.idRequirement;
                return builder.buildAesCmacKey();
            } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                throw new GeneralSecurityException("Parsing AesCmacKey failed");
            }
        }
        default: {
            ProtoKeySerialization proto = (ProtoKeySerialization) serialization;
            if (!proto.typeUrl.equals("type.googleapis.com/google.crypto.tink.HmacKey")) {
                throw new IllegalArgumentException("Wrong type URL in call to HmacProtoSerialization.parseKey");
            }
            try {
                HmacKeyOrBuilder key = com.google.crypto.tink.proto.HmacKey.parseFrom(proto.value, ExtensionRegistryLite.getEmptyRegistry());
                if (key.getVersion() != 0) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                // Uses the library's HmacParameters builder directly, with the hash type and
                // variant mapped by HmacVariants.
                HmacParameters.Builder paramsBuilder = HmacParameters.builder();
                paramsBuilder.setKeySizeBytes(key.getKeyValue().size());
                paramsBuilder.setTagSizeBytes(key.getParams().getTagSize());
                paramsBuilder.setHashType(HmacVariants.hashTypeOf(key.getParams().getHash()));
                paramsBuilder.setVariant(HmacVariants.variantOf(proto.outputPrefixType));
                HmacParameters params = paramsBuilder.build();
                KeyBuilder builder = new KeyBuilder(7);
                builder.secret = null;
                builder.idOrVariant = null;
                builder.params = params;
                builder.secret = new SecretBytes(BytesValue.copyOf(key.getKeyValue().toByteArray()));
                builder.idOrVariant = proto.idRequirement;
                return builder.buildHmacKey();
            } catch (InvalidProtocolBufferException | IllegalArgumentException ex) {
                throw new GeneralSecurityException("Parsing HmacKey failed");
            }
        }
        }
    }
}
