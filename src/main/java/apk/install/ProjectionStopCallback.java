package apk.install;

import android.media.projection.MediaProjection;

import kotlin.jvm.functions.Function0;

/**
 * A stop from the system (consent revoked) drops the consent and runs the deferred onProjectionStop
 * action; a stop from clearProjection finds its projection no longer current and does nothing.
 */
public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final MediaProjection projection;

    public ProjectionStopCallback(MediaProjection projection) {
        this.projection = projection;
    }

    @Override
    public final void onStop() {
        synchronized (Network2.projectionLock) {
            if (Network2.mediaProjection != projection) return;
            Network2.projectionStopped = true;
            Network2.clearProjection();
        }
        Function0 after = Network2.onProjectionStop;
        if (after != null) after.invoke();
    }
}
