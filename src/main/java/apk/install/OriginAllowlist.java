package apk.install;

import java.util.Set;

public abstract class OriginAllowlist {
    public static final Set<String> allowedOrigins;

    static {
        // Fixed set of three origins, built once when the class loads.
        Set<String> origins = androidx.emoji2.text.d_2.t0(new String[]{"https://www.youtube-nocookie.com", "https://www.youtube.com", "https://m.youtube.com"});
        allowedOrigins = origins;
    }
}
