// Stands in for androidx.core's EdgeEffectCompat.Api31Impl: API 31 stretch calls.
package app.tasks;

import android.widget.EdgeEffect;

public final class EdgeEffectApi31 {
    public static float onPullDistance(EdgeEffect effect, float deltaDistance, float displacement) {
        // Unlike androidx.core, which catches any Throwable here and falls back to onPull,
        // returning 0, these calls let errors propagate.
        return effect.onPullDistance(deltaDistance, displacement);
    }

    public static float getDistance(EdgeEffect effect) {
        return effect.getDistance();
    }
}
