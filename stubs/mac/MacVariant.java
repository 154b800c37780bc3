// Stands in for the NO_PREFIX defaults of Tink's AES-CMAC and HMAC parameter builders, merged by R8.
package mac;

import com.google.crypto.tink.mac.AesCmacParameters;
import com.google.crypto.tink.mac.HmacParameters;

public final class MacVariant {
    public static final AesCmacParameters.Variant CMAC_DEFAULT = AesCmacParameters.Variant.NO_PREFIX;
    public static final HmacParameters.Variant HMAC_DEFAULT = HmacParameters.Variant.NO_PREFIX;
}
