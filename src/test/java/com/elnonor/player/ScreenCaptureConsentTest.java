/*
 * Tests the media-projection consent flow and the capture service through the static state in
 * Network2. reset clears the stored grant, the failure counter and the ready flag before each
 * test, because as statics they would otherwise carry over. The consent activity must prompt once,
 * store a granted result, bring the player back and finish. On denial or after a 15 s timeout it
 * must do the same but store nothing; when a grant is already held it must finish at once without
 * prompting. A capture must start the projection service, wait for it, and count a failure when no
 * projection can be made.
 */
package com.elnonor.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import apk.install.DiagnosticsSupplier;
import apk.install.Network2;
import app.kiosk.support.KioskSupport;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureConsentTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sa = shadowOf(app);

    @Before
    public void reset() {
        Network2.projectionData = null;
        Network2.projectionFailureCount = 0;
        Network2.state.captureReady = false;
    }

    MediaProjectionConsentActivity open() {
        return Robolectric.buildActivity(MediaProjectionConsentActivity.class).setup().get();
    }

    void assertPlayerBack(Activity a, int times) {
        int n = 0;
        // Takes every queued activity start and counts the MainActivity launches, each of which
        // must carry flags 335544320 exactly; any other activity in the queue is ignored.
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                assertEquals(335544320, i.getFlags());
                n++;
            }
        }
        assertEquals(times, n);
        // Whatever happens, the consent activity must be finishing afterwards.
        assertTrue(a.isFinishing());
    }

    @Test
    public void grantedConsentIsStoredAndPlayerComesBack() {
        // The page's bridge call launches the consent activity, which is then rebuilt from that
        // very intent.
        PlayerScreenTest.page(PlayerScreenTest.start().get()).requestCaptureConsent();
        Intent consent = sa.getNextStartedActivity();
        assertEquals(MediaProjectionConsentActivity.class.getName(), consent.getComponent().getClassName());
        MediaProjectionConsentActivity a = Robolectric.buildActivity(MediaProjectionConsentActivity.class, consent).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        // 3241 is the request code of the system consent prompt.
        assertEquals(3241, ask.requestCode);
        Intent data = new Intent("granted");
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, data);
        // The returned intent object itself is stored, together with the result code.
        assertSame(data, Network2.projectionData);
        assertEquals(Activity.RESULT_OK, Network2.projectionResultCode);
        assertPlayerBack(a, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // the 15 s timeout was withdrawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Taking the queue again must find no further launch.
        assertPlayerBack(a, 0);
    }

    @Test
    public void deniedTimedOutOrHeldConsentStoresNothingNew() {
        MediaProjectionConsentActivity a = open();
        // A result with an unknown request code is ignored and the activity keeps running.
        a.onActivityResult(7, Activity.RESULT_OK, new Intent());
        assertFalse(a.isFinishing());
        // A cancelled prompt stores nothing but still brings the player back.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(Network2.projectionData);
        assertPlayerBack(a, 1);
        MediaProjectionConsentActivity b = open();
        // Exactly 15 s of looper time is enough to trigger the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertPlayerBack(b, 1);
        assertNull(Network2.projectionData);
        // consent already held: no prompt, success at once
        while (shadowOf(b).getNextStartedActivityForResult() != null) { }
        // With a grant already held, the next activity finishes with RESULT_OK and starts no
        // prompt.
        Network2.projectionData = new Intent();
        MediaProjectionConsentActivity c = open();
        assertNull(shadowOf(c).getNextStartedActivityForResult());
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    @Test
    public void captureStartsProjectionServiceAndCountsFailure() throws Exception {
        // Without a grant, the capture returns null and starts no service.
        assertNull(KioskSupport.getScreenCapture(app));
        assertNull(sa.getNextStartedService());
        Network2.projectionData = new Intent("granted");
        // the capture waits for the service; start it as Android would once asked
        Thread t = new Thread(() -> KioskSupport.getScreenCapture(app));
        t.start();
        Intent svc = null;
        for (int i = 0; i < 100 && svc == null; i++) {
            Thread.sleep(10);
            svc = sa.peekNextStartedService();
        }
        assertEquals(MediaProjectionCaptureService.class.getName(), svc.getComponent().getClassName());
        // Creating and starting the service is what releases the waiting thread, which is joined
        // with a 5 s limit.
        ServiceController<MediaProjectionCaptureService> c = Robolectric.buildService(MediaProjectionCaptureService.class, svc).create().startCommand(0, 1);
        t.join(5000);
        assertFalse(t.isAlive());
        // 1004 is the id of the service's foreground notification.
        assertEquals(1004, shadowOf(c.get()).getLastForegroundNotificationId());
        assertTrue(Network2.state.isCaptureReady());
        // The stop hook installed must be a DiagnosticsSupplier.
        assertTrue(Network2.onProjectionStop instanceof DiagnosticsSupplier);
        // no MediaProjection under Robolectric: the capture fails and is counted
        assertEquals(1, Network2.projectionFailureCount);
        // The wait must end through the service's signal, not through the path that logs "FGS did
        // not signal".
        assertTrue(ShadowLog.getLogsForTag("BrixCapture").stream().noneMatch(l -> l.msg.startsWith("FGS did not signal")));
        c.destroy();
        // Destroying the service clears the ready flag.
        assertFalse(Network2.state.isCaptureReady());
    }
}
