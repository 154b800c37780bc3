// Stands in for two classes R8 merged under this name: Tink's HmacParameters.Builder (no-arg form, build() hands
// the fields to the real builder) and emoji2's MetadataRepo (the (Typeface, metadata) form holds both).
package apk.install;

import android.graphics.Typeface;

import com.google.crypto.tink.mac.HmacParameters;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public final class HttpRequest {
    public Integer keySize;
    public Integer tagSize;
    public HmacParameters.HashType hashType;
    public HmacParameters.Variant variant;
    public Typeface typeface;
    public ByteBuffer metadataList;

    public HttpRequest() {
    }

    public HttpRequest(Typeface typeface, ByteBuffer metadataList) {
        this.typeface = typeface;
        this.metadataList = metadataList;
    }

    public HmacParameters build() throws GeneralSecurityException {
        return HmacParameters.builder().setKeySizeBytes(keySize).setTagSizeBytes(tagSize)
                .setHashType(hashType).setVariant(variant).build();
    }
}
