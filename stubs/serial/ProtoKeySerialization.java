// Stands in for Tink's internal.ProtoKeySerialization with the public fields R8 left; built from the real one.
package serial;

import com.google.crypto.tink.internal.Serialization;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.util.Bytes;

/**
 * Copies the real serialization's values into public fields once; Tink's class exposes them only
 * through getters.
 */
public final class ProtoKeySerialization implements Serialization {
    public final String typeUrl;
    public final ByteString value;
    public final OutputPrefixType outputPrefixType;
    public final Integer idRequirement;
    private final com.google.crypto.tink.internal.ProtoKeySerialization real;

    public ProtoKeySerialization(com.google.crypto.tink.internal.ProtoKeySerialization real) {
        this.real = real;
        typeUrl = real.getTypeUrl();
        value = real.getValue();
        outputPrefixType = real.getOutputPrefixType();
        idRequirement = real.getIdRequirementOrNull();
    }

    @Override
    public Bytes getObjectIdentifier() {
        return real.getObjectIdentifier();
    }
}
