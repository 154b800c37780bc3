// Stands in for Tink's util.SecretBytes constructor from Bytes as R8 left it; holds the real SecretBytes.
package secret;

import bytes.BytesValue;

import com.google.crypto.tink.InsecureSecretKeyAccess;

public final class SecretBytes {
    public final com.google.crypto.tink.util.SecretBytes value;

    public SecretBytes(BytesValue bytes) {
        value = com.google.crypto.tink.util.SecretBytes.copyFrom(bytes.data, InsecureSecretKeyAccess.get());
    }
}
