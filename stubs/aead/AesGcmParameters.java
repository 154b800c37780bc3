// Stands in for Tink's AesGcmParameters constructor (key, IV, tag size, variant) as R8 left it; the real builder checks the sizes.
package aead;

import java.security.GeneralSecurityException;

public final class AesGcmParameters {
    public final com.google.crypto.tink.aead.AesGcmParameters value;

    public AesGcmParameters(int keySize, int ivSize, int tagSize, Variant variant) throws GeneralSecurityException {
        value = com.google.crypto.tink.aead.AesGcmParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize)
                .setTagSizeBytes(tagSize).setVariant((com.google.crypto.tink.aead.AesGcmParameters.Variant) variant.value).build();
    }
}
