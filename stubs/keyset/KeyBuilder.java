// Stands in for six Tink builders R8 merged, by kind: 2 AesEaxKey, 3 AesGcmKey, 4 AesGcmSivKey, 5 AesCmacKey,
// 6 AesCmacParameters, 7 HmacKey. Each build hands the fields to the real Tink builder.
package keyset;

import com.google.crypto.tink.aead.AesEaxKey;
import com.google.crypto.tink.aead.AesGcmKey;
import com.google.crypto.tink.aead.AesGcmSivKey;
import com.google.crypto.tink.mac.AesCmacKey;
import com.google.crypto.tink.mac.AesCmacParameters;
import com.google.crypto.tink.mac.HmacKey;
import com.google.crypto.tink.mac.HmacParameters;

import java.security.GeneralSecurityException;

import secret.SecretBytes;

/**
 * Unlike Tink's separate builders, no build method checks kind, so any of them runs on any
 * instance.
 */
public final class KeyBuilder {
    public final int kind;
    public Object params;
    public SecretBytes secret;
    /** The id requirement (Integer), or for kind 6 the AesCmacParameters.Variant. */
    public Object idOrVariant;
    private int keySize, tagSize;

    public KeyBuilder(int kind) {
        this.kind = kind;
    }

    /**
     * The setters store sizes unchecked; any range check is left to Tink's builder when
     * buildAesCmacParameters hands them on.
     */
    public void setKeySizeBytes(int size) {
        keySize = size;
    }

    public void setTagSizeBytes(int size) {
        tagSize = size;
    }

    public AesEaxKey buildAesEaxKey() throws GeneralSecurityException {
        return AesEaxKey.builder().setParameters(((aead.AesEaxParameters) params).value)
                .setKeyBytes(secret.value).setIdRequirement((Integer) idOrVariant).build();
    }

    public AesGcmKey buildAesGcmKey() throws GeneralSecurityException {
        return AesGcmKey.builder().setParameters(((aead.AesGcmParameters) params).value)
                .setKeyBytes(secret.value).setIdRequirement((Integer) idOrVariant).build();
    }

    public AesGcmSivKey buildAesGcmSivKey() throws GeneralSecurityException {
        return AesGcmSivKey.builder().setParameters(((aead.AesGcmSivParameters) params).value)
                .setKeyBytes(secret.value).setIdRequirement((Integer) idOrVariant).build();
    }

    public AesCmacParameters buildAesCmacParameters() throws GeneralSecurityException {
        return AesCmacParameters.builder().setKeySizeBytes(keySize).setTagSizeBytes(tagSize)
                .setVariant((AesCmacParameters.Variant) idOrVariant).build();
    }

    public AesCmacKey buildAesCmacKey() throws GeneralSecurityException {
        return AesCmacKey.builder().setParameters((AesCmacParameters) params)
                .setAesKeyBytes(secret.value).setIdRequirement((Integer) idOrVariant).build();
    }

    public HmacKey buildHmacKey() throws GeneralSecurityException {
        return HmacKey.builder().setParameters((HmacParameters) params)
                .setKeyBytes(secret.value).setIdRequirement((Integer) idOrVariant).build();
    }
}
