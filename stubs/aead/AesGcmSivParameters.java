// Stands in for Tink's AesGcmSivParameters constructor (key size, variant) as R8 left it; the real builder checks the size.
package aead;

import java.security.GeneralSecurityException;

public final class AesGcmSivParameters {
    public final com.google.crypto.tink.aead.AesGcmSivParameters value;

    public AesGcmSivParameters(int keySize, Variant variant) throws GeneralSecurityException {
        value = com.google.crypto.tink.aead.AesGcmSivParameters.builder().setKeySizeBytes(keySize)
                .setVariant((com.google.crypto.tink.aead.AesGcmSivParameters.Variant) variant.value).build();
    }
}
