// Stands in for Tink's HmacParameters.Builder as R8 left it: build() hands the fields to the real builder.
package apk.install;

import com.google.crypto.tink.mac.HmacParameters;

import java.security.GeneralSecurityException;

public final class HttpRequest {
    public Integer keySize;
    public Integer tagSize;
    public HmacParameters.HashType hashType;
    public HmacParameters.Variant variant;

    public HttpRequest() {
    }

    public HmacParameters build() throws GeneralSecurityException {
        return HmacParameters.builder().setKeySizeBytes(keySize).setTagSizeBytes(tagSize)
                .setHashType(hashType).setVariant(variant).build();
    }
}
