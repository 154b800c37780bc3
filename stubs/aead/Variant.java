// Stands in for Tink's five AEAD Parameters.Variant classes, merged by R8; each constant wraps the real Variant.
package aead;

public final class Variant {
    public static final Variant EAX_TINK = new Variant(com.google.crypto.tink.aead.AesEaxParameters.Variant.TINK);
    public static final Variant EAX_CRUNCHY = new Variant(com.google.crypto.tink.aead.AesEaxParameters.Variant.CRUNCHY);
    public static final Variant EAX_NO_PREFIX = new Variant(com.google.crypto.tink.aead.AesEaxParameters.Variant.NO_PREFIX);
    public static final Variant GCM_TINK = new Variant(com.google.crypto.tink.aead.AesGcmParameters.Variant.TINK);
    public static final Variant GCM_CRUNCHY = new Variant(com.google.crypto.tink.aead.AesGcmParameters.Variant.CRUNCHY);
    public static final Variant GCM_NO_PREFIX = new Variant(com.google.crypto.tink.aead.AesGcmParameters.Variant.NO_PREFIX);
    public static final Variant GCM_SIV_TINK = new Variant(com.google.crypto.tink.aead.AesGcmSivParameters.Variant.TINK);
    public static final Variant GCM_SIV_CRUNCHY = new Variant(com.google.crypto.tink.aead.AesGcmSivParameters.Variant.CRUNCHY);
    public static final Variant GCM_SIV_NO_PREFIX = new Variant(com.google.crypto.tink.aead.AesGcmSivParameters.Variant.NO_PREFIX);
    public static final Variant CHACHA_TINK = new Variant(com.google.crypto.tink.aead.ChaCha20Poly1305Parameters.Variant.TINK);
    public static final Variant CHACHA_CRUNCHY = new Variant(com.google.crypto.tink.aead.ChaCha20Poly1305Parameters.Variant.CRUNCHY);
    public static final Variant CHACHA_NO_PREFIX = new Variant(com.google.crypto.tink.aead.ChaCha20Poly1305Parameters.Variant.NO_PREFIX);
    public static final Variant XCHACHA_TINK = new Variant(com.google.crypto.tink.aead.XChaCha20Poly1305Parameters.Variant.TINK);
    public static final Variant XCHACHA_CRUNCHY = new Variant(com.google.crypto.tink.aead.XChaCha20Poly1305Parameters.Variant.CRUNCHY);
    public static final Variant XCHACHA_NO_PREFIX = new Variant(com.google.crypto.tink.aead.XChaCha20Poly1305Parameters.Variant.NO_PREFIX);

    /** The real Tink Variant of the matching Parameters class. */
    public final Object value;

    /**
     * Because value is untyped, passing one family's constant to another family's Parameters
     * (GCM_TINK to AesEaxParameters) fails only at run time with a ClassCastException; Tink's
     * separate Variant types reject this at compile time.
     */
    private Variant(Object value) {
        this.value = value;
    }
}
