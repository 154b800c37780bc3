// Stands in for Tink's private HmacProtoSerialization converters (hash type, prefix type), on the real EnumTypeProtoConverter.
package mac;

import com.google.crypto.tink.internal.EnumTypeProtoConverter;
import com.google.crypto.tink.mac.HmacParameters;
import com.google.crypto.tink.proto.HashType;
import com.google.crypto.tink.proto.OutputPrefixType;

import java.security.GeneralSecurityException;

public final class HmacVariants {
    private static final EnumTypeProtoConverter<HashType, HmacParameters.HashType> HASHES =
            EnumTypeProtoConverter.<HashType, HmacParameters.HashType>builder()
                    .add(HashType.SHA1, HmacParameters.HashType.SHA1)
                    .add(HashType.SHA224, HmacParameters.HashType.SHA224)
                    .add(HashType.SHA256, HmacParameters.HashType.SHA256)
                    .add(HashType.SHA384, HmacParameters.HashType.SHA384)
                    .add(HashType.SHA512, HmacParameters.HashType.SHA512).build();
    private static final EnumTypeProtoConverter<OutputPrefixType, HmacParameters.Variant> VARIANTS =
            EnumTypeProtoConverter.<OutputPrefixType, HmacParameters.Variant>builder()
                    .add(OutputPrefixType.RAW, HmacParameters.Variant.NO_PREFIX)
                    .add(OutputPrefixType.TINK, HmacParameters.Variant.TINK)
                    .add(OutputPrefixType.LEGACY, HmacParameters.Variant.LEGACY)
                    .add(OutputPrefixType.CRUNCHY, HmacParameters.Variant.CRUNCHY).build();

    public static HmacParameters.HashType hashTypeOf(HashType hash) throws GeneralSecurityException {
        return HASHES.fromProtoEnum(hash);
    }

    public static HmacParameters.Variant variantOf(OutputPrefixType type) throws GeneralSecurityException {
        return VARIANTS.fromProtoEnum(type);
    }
}
