/*
 * Tests KioskSupport's TextView, EdgeEffect, WebView-feature and proxy helpers against
 * Robolectric's framework classes. The baseline helpers work through padding and font metrics,
 * line spacing is set as an extra over the font's natural height, and direction params are read
 * from the view. The remaining tests cover the stretch-API pull, feature lookup by name, and
 * dynamic proxies.
 */
package app.kiosk.support;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextDirectionHeuristics;
import android.text.method.PasswordTransformationMethod;
import android.widget.EdgeEffect;
import android.widget.TextView;

import app.text.TextMetricsParams;

import java.lang.reflect.InvocationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextEdgeHelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void baselinesAndLineSpacingSetPaddingAndExtra() {
        TextView v = new TextView(ctx);
        v.setTextSize(20f);
        Paint.FontMetricsInt fm = v.getPaint().getFontMetricsInt();
        KioskSupport.setFirstBaselineTo(v, 80);
        // fm.top is negative, so the top padding equals 80 plus the top metric.
        assertEquals(80, v.getPaddingTop() - fm.top);
        KioskSupport.setLastBaselineTo(v, 60);
        // With font padding included, the bottom padding is measured from fm.bottom.
        assertEquals(60 - fm.bottom, v.getPaddingBottom());
        // A target of 0 leaves the bottom padding as it was, which stays at 60 - fm.bottom.
        KioskSupport.setLastBaselineTo(v, 0);
        assertEquals(60 - fm.bottom, v.getPaddingBottom());
        v.setIncludeFontPadding(false);
        KioskSupport.setLastBaselineTo(v, 70);
        // Without font padding, the descent is used in place of fm.bottom.
        assertEquals(70 - fm.descent, v.getPaddingBottom());
        int natural = v.getPaint().getFontMetricsInt(null);
        // The extra is the target minus the natural line height, here 6, and the multiplier is
        // reset to 1.
        KioskSupport.setLineSpacingTo(v, natural + 6);
        assertEquals(6f, v.getLineSpacingExtra(), 0f);
        assertEquals(1f, v.getLineSpacingMultiplier(), 0f);
        // Negative targets are rejected by all three helpers.
        assertThrows(IllegalArgumentException.class, () -> KioskSupport.setFirstBaselineTo(v, -1));
        assertThrows(IllegalArgumentException.class, () -> KioskSupport.setLastBaselineTo(v, -1));
        assertThrows(IllegalArgumentException.class, () -> KioskSupport.setLineSpacingTo(v, -1));
    }

    @Test
    public void textDirectionParamsFollowTheView() {
        TextView v = new TextView(ctx);
        v.setBreakStrategy(2);
        TextMetricsParams p = KioskSupport.getTextDirectionParams(v);
        // An unset view gives FIRSTSTRONG_LTR, and the break strategy is copied from the view.
        assertSame(TextDirectionHeuristics.FIRSTSTRONG_LTR, p.textDir);
        assertEquals(2, p.breakStrategy);
        v.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // A password transformation forces LTR.
        assertSame(TextDirectionHeuristics.LTR, KioskSupport.getTextDirectionParams(v).textDir);
    }

    @Test
    public void pullAndDistanceUseTheStretchApi() {
        StringBuilder calls = new StringBuilder();
        EdgeEffect e = new EdgeEffect(ctx) {
            @Override
            public float onPullDistance(float delta, float displacement) {
                calls.append("pull ").append(delta).append(' ').append(displacement);
                return delta / 2;
            }

            @Override
            public void onPull(float delta, float displacement) {
                calls.append(" legacy");
            }

            @Override
            public float getDistance() {
                return 0.75f;
            }
        };
        assertEquals(0.125f, KioskSupport.pullDistance(e, 0.25f, 0.5f), 0f);
        // Only onPullDistance runs, and its result is returned: 0.25 / 2 = 0.125. The legacy
        // onPull is never called.
        assertEquals("pull 0.25 0.5", calls.toString());
        assertEquals(0.75f, KioskSupport.edgeDistance(e), 0f);
    }

    @Test
    public void webViewFeaturesByPolicyGlueOrUnknownName() {
        assertTrue(KioskSupport.isFeatureEnabled("VISUAL_STATE_CALLBACK"));
        assertTrue(KioskSupport.isFeatureEnabled("ALGORITHMIC_DARKENING"));
        // Robolectric's WebView has no support-library glue, so glue-only features are off
        assertFalse(KioskSupport.isFeatureEnabled("PROXY_OVERRIDE"));
        // A name that is not a known feature throws rather than returning false.
        RuntimeException e = assertThrows(RuntimeException.class, () -> KioskSupport.isFeatureEnabled("NO_SUCH_FEATURE"));
        assertEquals("Unknown feature NO_SUCH_FEATURE", e.getMessage());
        // Robolectric has no WebView provider factory class to load.
        assertThrows(ClassNotFoundException.class, KioskSupport::loadWebViewProviderFactory);
    }

    @Test
    public void newProxyForwardsCallsOrGivesNullWithoutHandler() {
        StringBuilder seen = new StringBuilder();
        InvocationHandler h = (proxy, m, args) -> {
            seen.append(m.getName());
            return null;
        };
        ((Runnable) KioskSupport.newProxy(Runnable.class, h)).run();
        assertEquals("run", seen.toString());
        // A null handler yields no proxy rather than one that fails when called.
        assertNull(KioskSupport.newProxy(Runnable.class, null));
    }
}
