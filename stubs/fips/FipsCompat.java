// Stands in for Tink's TinkFipsUtil.AlgorithmFipsCompatibility as R8 left it: 1 ALGORITHM_NOT_FIPS,
// 2 ALGORITHM_REQUIRES_BORINGCRYPTO.
package fips;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

public final class FipsCompat {
    public static boolean allows(int kind) {
        return TinkFipsUtil.AlgorithmFipsCompatibility.values()[kind - 1].isCompatible();
    }

    public static boolean allowsWithBoringCrypto(int kind) {
        return allows(kind);
    }
}
