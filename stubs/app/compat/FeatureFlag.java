// Stands in for androidx.webkit's ApiFeature: a WebView feature by its public name, supported by the
// framework from minSdk on (0: never) or by the WebView APK's support-library glue under internalName.
package app.compat;

import android.os.Build;

import app.kiosk.support.KioskSupport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FeatureFlag implements Feature {
    public static final Set<Feature> all = new HashSet<>();
    public final String name;
    public final String internalName;
    public final int minSdk;

    public FeatureFlag(String name, String internalName, int minSdk) {
        this.name = name;
        this.internalName = internalName;
        this.minSdk = minSdk;
        all.add(this);
    }

    public boolean isEnabledByPolicy() {
        return minSdk != 0 && Build.VERSION.SDK_INT >= minSdk;
    }

    public boolean isEnabledByDefault() {
        return Apk.features.contains(internalName);
    }

    /** The features the installed WebView APK names, asked once. */
    static final class Apk {
        static final Set<String> features = load();

        static Set<String> load() {
            InvocationHandler factory;
            try {
                factory = KioskSupport.loadWebViewProviderFactory();
            } catch (Throwable t) {
                // A WebView without the glue supports none.
                if (t instanceof ClassNotFoundException) {
                    return new HashSet<>();
                }
                throw t;
            }
            try {
                Method m = Class.forName("org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface",
                        false, factory.getClass().getClassLoader()).getMethod("getSupportedFeatures");
                return new HashSet<>(Arrays.asList((String[]) factory.invoke(null, m, null)));
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }
}
