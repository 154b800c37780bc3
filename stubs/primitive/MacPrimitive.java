// Stands in for Tink's ChunkedAesCmacImpl and ChunkedHmacImpl, merged by R8; hands the work to the real one for the key.
package primitive;

import com.google.crypto.tink.mac.AesCmacKey;
import com.google.crypto.tink.mac.ChunkedMac;
import com.google.crypto.tink.mac.ChunkedMacComputation;
import com.google.crypto.tink.mac.ChunkedMacVerification;
import com.google.crypto.tink.mac.HmacKey;
import com.google.crypto.tink.mac.internal.ChunkedAesCmacImpl;
import com.google.crypto.tink.mac.internal.ChunkedHmacImpl;

import java.security.GeneralSecurityException;

public final class MacPrimitive implements ChunkedMac {
    private final ChunkedMac mac;

    public MacPrimitive(AesCmacKey key) throws GeneralSecurityException {
        mac = new ChunkedAesCmacImpl(key);
    }

    public MacPrimitive(HmacKey key) throws GeneralSecurityException {
        mac = new ChunkedHmacImpl(key);
    }

    @Override
    public ChunkedMacComputation createComputation() throws GeneralSecurityException {
        return mac.createComputation();
    }

    @Override
    public ChunkedMacVerification createVerification(byte[] tag) throws GeneralSecurityException {
        return mac.createVerification(tag);
    }
}
