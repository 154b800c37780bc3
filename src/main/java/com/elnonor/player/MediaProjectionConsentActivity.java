/*
 * Obtains the user's screen-capture consent and stores it in Network2's shared projection state.
 * If projectionData is already held, it reports RESULT_OK and closes. Otherwise it opens the
 * system consent screen and arms a 15-second timeout on the main-thread handler. onActivityResult
 * cancels that timeout, saves a granted result under projectionLock, reopens MainActivity and
 * finishes. onDestroy cancels the timeout again so it cannot run after the activity is gone.
 */
package com.elnonor.player;

import apk.install.ServerRunnable;
import apk.install.Network2;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class MediaProjectionConsentActivity extends Activity {
    public static final int DEFAULT_RESULT;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ServerRunnable timeoutRunnable = new ServerRunnable(3, this);

    static {
        DEFAULT_RESULT = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Network2.projectionData != null) {
            this.setResult(RESULT_OK);
        } else {
            Object service = this.getSystemService("media_projection");
            // Any service that is not a MediaProjectionManager is treated as absent.
            MediaProjectionManager mgr = service instanceof MediaProjectionManager ? (MediaProjectionManager) service : null;
            if (mgr != null) {
                try {
                    this.startActivityForResult(mgr.createScreenCaptureIntent(), 3241);
                    this.handler.postDelayed((Runnable) this.timeoutRunnable, 15000L);
                } catch (Throwable ex) {
                    Log.w("BrixCapture", "failed to launch screen-capture consent: " + ex.getMessage());
                    this.finish();
                }

                // Leaves the activity open to await the consent result; the finish below runs only
                // when consent already exists or no manager was found.
                return;
            }

            Log.w("BrixCapture", "no MediaProjectionManager — full-screen capture unavailable");
        }

        this.finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3241) {
            this.handler.removeCallbacks((Runnable) this.timeoutRunnable);
            if (resultCode == RESULT_OK && data != null) {
                // clearProjection runs first, then the failure count, stopped flag, result code
                // and data are set together under the lock, so readers holding it never see a
                // half-updated grant.
                synchronized (Network2.projectionLock) {
                    Network2.clearProjection();
                    Network2.projectionFailureCount = 0;
                    Network2.projectionStopped = false;
                    Network2.projectionResultCode = resultCode;
                    Network2.projectionData = data;
                }
                Log.i("BrixCapture", "full-screen capture consent granted for this session");
            } else {
                Log.w("BrixCapture", "full-screen capture consent denied/cancelled (code=" + resultCode + ")");
            }

            try {
                // MainActivity is reopened whether consent was granted or denied.
                this.startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (Throwable t) {
            }

            // Passes the consent screen's own result code back to the caller.
            this.setResult(resultCode);
            this.finish();
        }
    }

    @Override
    public final void onDestroy() {
        this.handler.removeCallbacks((Runnable) this.timeoutRunnable);
        super.onDestroy();
    }
}
