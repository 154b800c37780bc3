// Stands in for androidx.core's EdgeEffectCompat pull before API 31.
package app.tasks;

import android.widget.EdgeEffect;

public final class LegacyEdgeEffect {
    public static void onPull(EdgeEffect effect, float deltaDistance, float displacement) {
        effect.onPull(deltaDistance, displacement);
    }
}
