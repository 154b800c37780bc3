// Stands in for Tink's AesEaxParameters constructor (key, IV, tag size, variant) as R8 left it; the real builder checks the sizes.
package aead;

import java.security.GeneralSecurityException;

public final class AesEaxParameters {
    public final com.google.crypto.tink.aead.AesEaxParameters value;

    public AesEaxParameters(int keySize, int ivSize, int tagSize, Variant variant) throws GeneralSecurityException {
        value = com.google.crypto.tink.aead.AesEaxParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize)
                .setTagSizeBytes(tagSize).setVariant((com.google.crypto.tink.aead.AesEaxParameters.Variant) variant.value).build();
    }
}
