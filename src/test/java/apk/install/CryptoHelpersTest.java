/*
 * Checks key parsing and primitive creation in ApkInstallHelper, plus two MAC building blocks in
 * KioskSupport. Keys are built as Tink proto messages and wrapped with an output prefix and id 7
 * (none for RAW). They are then passed to parseKeyParameters, where the number given to the
 * helper's constructor decides which routine runs. Parsed parameters are compared with ones made
 * by Tink's own builders. MAC keys go on to createPrimitive, and their tags are computed through a
 * ChunkedMac and compared with fixed vectors. Poly1305 and block doubling are checked with fixed
 * vectors and with input lengths that must be rejected.
 */
package apk.install;

import app.kiosk.support.KioskSupport;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.aead.*;
import com.google.crypto.tink.mac.AesCmacKey;
import com.google.crypto.tink.mac.ChunkedMac;
import com.google.crypto.tink.mac.ChunkedMacComputation;
import com.google.crypto.tink.mac.HmacKey;
import com.google.crypto.tink.proto.AesCmacParams;
import com.google.crypto.tink.proto.AesEaxParams;
import com.google.crypto.tink.proto.HashType;
import com.google.crypto.tink.proto.HmacParams;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.subtle.Hex;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import org.junit.Test;

import serial.ProtoKeySerialization;

import static com.google.crypto.tink.proto.OutputPrefixType.*;
import static org.junit.Assert.*;

public class CryptoHelpersTest {
    static ByteString key(int n) {
        byte[] b = new byte[n];
        // Fills the bytes with 0, 1, …, n−1, so only the size changes between keys and the content
        // stays predictable.
        for (int i = 0; i < n; i++) b[i] = (byte) i;
        return ByteString.copyFrom(b);
    }

    /**
     * Type URLs use Tink's standard prefix, and parsed non-RAW keys must report back the id 7
     * given here.
     */
    static Key parse(int kind, String type, ByteString value, OutputPrefixType p) throws GeneralSecurityException {
        return new ApkInstallHelper(kind).parseKeyParameters(new ProtoKeySerialization(
                com.google.crypto.tink.internal.ProtoKeySerialization.create("type.googleapis.com/google.crypto.tink." + type,
                        value, KeyData.KeyMaterialType.SYMMETRIC, p, p == RAW ? null : 7)));
    }

    /**
     * Version, key size and IV size are separate arguments so that a test can put each one out of
     * range.
     */
    static ByteString eax(int version, int size, int iv) {
        return com.google.crypto.tink.proto.AesEaxKey.newBuilder().setVersion(version).setKeyValue(key(size))
                .setParams(AesEaxParams.newBuilder().setIvSize(iv)).build().toByteString();
    }

    static ByteString gcm(int size) {
        return com.google.crypto.tink.proto.AesGcmKey.newBuilder().setKeyValue(key(size)).build().toByteString();
    }

    static ByteString siv(int size) {
        return com.google.crypto.tink.proto.AesGcmSivKey.newBuilder().setKeyValue(key(size)).build().toByteString();
    }

    static ByteString cmac(ByteString k, int tag) {
        return com.google.crypto.tink.proto.AesCmacKey.newBuilder().setKeyValue(k)
                .setParams(AesCmacParams.newBuilder().setTagSize(tag)).build().toByteString();
    }

    static ByteString hmac(ByteString k, HashType hash) {
        return com.google.crypto.tink.proto.HmacKey.newBuilder().setKeyValue(k)
                .setParams(HmacParams.newBuilder().setHash(hash).setTagSize(32)).build().toByteString();
    }

    static String tag(Object mac, byte[] msg) throws GeneralSecurityException {
        // Feeds the whole message in one update and hex-encodes the final tag, so the primitive
        // must be a ChunkedMac.
        ChunkedMacComputation c = ((ChunkedMac) mac).createComputation();
        c.update(ByteBuffer.wrap(msg));
        return Hex.encode(c.computeMac());
    }

    @Test
    public void aeadKeysParseWithTheirSizesAndPrefixes() throws Exception {
        // A 24-byte EAX key with a 12-byte IV under TINK parses with a 16-byte tag and keeps id 7;
        // reading the key bytes requires the InsecureSecretKeyAccess token.
        AesEaxKey k = (AesEaxKey) parse(10, "AesEaxKey", eax(0, 24, 12), TINK);
        assertEquals(AesEaxParameters.builder().setKeySizeBytes(24).setIvSizeBytes(12).setTagSizeBytes(16)
                .setVariant(AesEaxParameters.Variant.TINK).build(), k.getParameters());
        assertEquals(Integer.valueOf(7), k.getIdRequirementOrNull());
        assertArrayEquals(key(24).toByteArray(), k.getKeyBytes().toByteArray(InsecureSecretKeyAccess.get()));
        // LEGACY output maps to the CRUNCHY variant, and a 12-byte IV and 16-byte tag are expected
        // although the GCM proto built here sets no parameters.
        assertEquals(AesGcmParameters.builder().setKeySizeBytes(24).setIvSizeBytes(12).setTagSizeBytes(16)
                .setVariant(AesGcmParameters.Variant.CRUNCHY).build(), parse(11, "AesGcmKey", gcm(24), LEGACY).getParameters());
        // RAW maps to NO_PREFIX and leaves no id requirement.
        Key s = parse(12, "AesGcmSivKey", siv(32), RAW);
        assertEquals(AesGcmSivParameters.builder().setKeySizeBytes(32).setVariant(AesGcmSivParameters.Variant.NO_PREFIX).build(), s.getParameters());
        assertNull(s.getIdRequirementOrNull());
        ByteString chacha = com.google.crypto.tink.proto.ChaCha20Poly1305Key.newBuilder().setKeyValue(key(32)).build().toByteString();
        assertEquals(ChaCha20Poly1305Parameters.create(ChaCha20Poly1305Parameters.Variant.CRUNCHY),
                parse(13, "ChaCha20Poly1305Key", chacha, CRUNCHY).getParameters());
        ByteString xchacha = com.google.crypto.tink.proto.XChaCha20Poly1305Key.newBuilder().setKeyValue(key(32)).build().toByteString();
        assertEquals(XChaCha20Poly1305Parameters.create(XChaCha20Poly1305Parameters.Variant.NO_PREFIX),
                parse(14, "XChaCha20Poly1305Key", xchacha, RAW).getParameters());
    }

    @Test
    public void aeadKeyParsingRejectsBadInput() {
        // Rejected here are a 20-byte EAX key, an 8-byte IV, version 1, a GCM key given to the EAX
        // routine, a one-byte blob that is not a GCM proto, the UNKNOWN_PREFIX output type and a
        // 24-byte GCM-SIV key. A wrong key type throws IllegalArgumentException rather than
        // GeneralSecurityException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> parse(10, "AesEaxKey", eax(0, 20, 16), TINK));
        assertTrue(assertThrows(GeneralSecurityException.class, () -> parse(10, "AesEaxKey", eax(0, 16, 8), TINK)).getMessage().contains("IV size"));
        assertTrue(assertThrows(GeneralSecurityException.class, () -> parse(10, "AesEaxKey", eax(1, 16, 16), TINK)).getMessage().contains("version 0"));
        assertThrows(IllegalArgumentException.class, () -> parse(10, "AesGcmKey", gcm(16), TINK));
        assertEquals("Parsing AesGcmKey failed", assertThrows(GeneralSecurityException.class,
                () -> parse(11, "AesGcmKey", ByteString.copyFrom(new byte[] {-1}), TINK)).getMessage());
        assertTrue(assertThrows(GeneralSecurityException.class, () -> parse(11, "AesGcmKey", gcm(16), UNKNOWN_PREFIX)).getMessage().contains("OutputPrefixType"));
        assertThrows(InvalidAlgorithmParameterException.class, () -> parse(12, "AesGcmSivKey", siv(24), RAW));
    }

    @Test
    public void macKeysParseAndMacPublishedVectors() throws Exception {
        // RFC 4493 example 1 (empty message), RFC 4231 test case 1
        AesCmacKey c = (AesCmacKey) parse(16, "AesCmacKey", cmac(ByteString.copyFrom(Hex.decode("2b7e151628aed2a6abf7158809cf4f3c")), 16), RAW);
        // The helper built with 15 creates the CMAC primitive that the helper built with 16
        // parsed; the tag over an empty message must match the fixed vector.
        assertEquals("bb1d6929e95937287fa37d129b756746", tag(new ApkInstallHelper(15).createPrimitive(c), new byte[0]));
        byte[] k = new byte[20];
        Arrays.fill(k, (byte) 0x0b);
        // A 20-byte key of 0x0b bytes with SHA-256 and a 32-byte tag.
        HmacKey h = (HmacKey) parse(0, "HmacKey", hmac(ByteString.copyFrom(k), HashType.SHA256), RAW);
        assertEquals("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7",
                tag(new ApkInstallHelper(0).createPrimitive(h), "Hi There".getBytes()));
        // Refused are an 8-byte CMAC tag, an 8-byte HMAC key and UNKNOWN_HASH. A CMAC key handed
        // to the HMAC routine throws IllegalArgumentException.
        assertThrows(GeneralSecurityException.class, () -> parse(16, "AesCmacKey", cmac(key(16), 8), RAW));
        assertThrows(GeneralSecurityException.class, () -> parse(0, "HmacKey", hmac(key(8), HashType.SHA256), RAW));
        assertThrows(GeneralSecurityException.class, () -> parse(0, "HmacKey", hmac(key(16), HashType.UNKNOWN_HASH), RAW));
        assertThrows(IllegalArgumentException.class, () -> parse(0, "AesCmacKey", cmac(key(16), 16), RAW));
    }

    @Test
    public void poly1305MatchesRfc8439() {
        // §2.5.2, then Appendix A.3 vectors #5-#9 (final reduction, carries, s overflow)
        assertEquals("a8061dc1305136c6c22b8baf0c0127a9", Hex.encode(KioskSupport.poly1305Mac(
                Hex.decode("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b"), "Cryptographic Forum Research Group".getBytes())));
        // Each row is a key (r then s), a message and the expected tag, built from 16-byte hex
        // runs: z is all 0x00, f is all 0xff, and r1 and r2 hold 1 and 2 in their first byte. In
        // the first row r = 2 and s = 0, and the 0xff block with its appended 1 bit is 2^129 − 1.
        // Doubled that is 2^130 − 2, which is 3 mod 2^130 − 5, so the tag is 03 followed by zeros.
        String z = "00000000000000000000000000000000", f = "ffffffffffffffffffffffffffffffff", r1 = "01" + z.substring(2), r2 = "02" + z.substring(2);
        String[][] v = {{r2 + z, f, "03" + z.substring(2)}, {r2 + f, r2, "03" + z.substring(2)},
                {r1 + z, f + "f0" + f.substring(2) + "11" + z.substring(2), "05" + z.substring(2)},
                {r1 + z, f + "fbfefefefefefefefefefefefefefefe" + "01010101010101010101010101010101", z},
                {r2 + z, "fd" + f.substring(2), "fa" + f.substring(2)}};
        for (String[] t : v) assertEquals(t[2], Hex.encode(KioskSupport.poly1305Mac(Hex.decode(t[0]), Hex.decode(t[1]))));
        // A 16-byte key throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> KioskSupport.poly1305Mac(new byte[16], new byte[0]));
    }

    @Test
    public void doubleBlockMatchesCmacSubkeys() {
        // NIST SP 800-38B / RFC 4493: L = AES-128(K, 0), K1 = dbl(L), K2 = dbl(K1)
        byte[] k1 = KioskSupport.doubleBlock(Hex.decode("7df76b0c1ab899b33e42f047b91b546f"));
        assertEquals("fbeed618357133667c85e08f7236a8de", Hex.encode(k1));
        assertEquals("f7ddac306ae266ccf90bc11ee46d513b", Hex.encode(KioskSupport.doubleBlock(k1)));
        // A 15-byte block throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> KioskSupport.doubleBlock(new byte[15]));
    }
}
