/*
 * Holds a fixed set of three HTTPS origins, built once when the class initializes.
 */
package apk.install;

import java.util.Set;

public abstract class OriginAllowlist {
    public static final Set<String> allowedOrigins;

    static {
        Set<String> origins = kotlin.collections.SetsKt.setOf(new String[]{"https://www.youtube-nocookie.com", "https://www.youtube.com", "https://m.youtube.com"});
        allowedOrigins = origins;
    }
}
