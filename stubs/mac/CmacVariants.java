// Stands in for Tink's private AesCmacProtoSerialization.toVariant: proto prefix type to AES-CMAC variant.
package mac;

import com.google.crypto.tink.mac.AesCmacParameters;
import com.google.crypto.tink.proto.OutputPrefixType;

import java.security.GeneralSecurityException;

public final class CmacVariants {
    public static AesCmacParameters.Variant fromOutputPrefix(OutputPrefixType type) throws GeneralSecurityException {
        switch (type) {
            case TINK: return AesCmacParameters.Variant.TINK;
            case CRUNCHY: return AesCmacParameters.Variant.CRUNCHY;
            case LEGACY: return AesCmacParameters.Variant.LEGACY;
            case RAW: return AesCmacParameters.Variant.NO_PREFIX;
            default: throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + type.getNumber());
        }
    }
}
