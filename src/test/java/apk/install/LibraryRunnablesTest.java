/*
 * Runs individual runnables in isolation: BackgroundTask with the emoji initializer,
 * ServerRunnable built with different leading numbers around an emoji font loader, the process
 * lifecycle owner, a toolbar, a Kotlin function and a consent overlay, and CallbackDispatcher
 * batching frame captures. Each test sets the target's fields by hand, runs the runnable on the
 * test thread and checks the state it leaves behind.
 */
package apk.install;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.FontRequest;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import app.tasks.EmojiInit;
import fontprovider.FontProviderHelper;
import menu.ExpandableMenuItem;
import widgets.ExpandedActionViewPresenter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryRunnablesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Keeps whichever outcome the loader reports, repo or failure, so a test can tell which
     * callback fired.
     */
    static class Loaded extends EmojiCompat.MetadataRepoLoaderCallback {
        MetadataRepo repo;
        Throwable failure;
        final CountDownLatch done = new CountDownLatch(1);

        public void onLoaded(MetadataRepo r) { repo = r; done.countDown(); }
        public void onFailed(Throwable t) { failure = t; done.countDown(); }
    }

    @Test
    public void emojiInitWithoutFontProviderReportsNotAvailable() {
        Loaded cb = new Loaded();
        // Zero core threads, at most one, with a one-second keep-alive; the task is expected to
        // shut this executor down after reporting.
        ThreadPoolExecutor ex = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        new BackgroundTask(new EmojiInit(ctx), cb, ex, 1).run();
        // With no font provider in the Robolectric environment, initialization fails through the
        // callback with this message instead of throwing.
        assertEquals("EmojiCompat font provider not available on this device.", cb.failure.getMessage());
        assertTrue(ex.isShutdown());
    }

    @Test
    public void emojiFontLoadFailsToCallbackOnceAndSkipsWhenCancelled() {
        int[] fetches = {0};
        FontProviderHelper helper = new FontProviderHelper() {
            @Override
            public android.provider.FontsContract.FontFamilyResult fetchFonts(Context c, FontRequest r)
                    throws android.content.pm.PackageManager.NameNotFoundException {
                // Counts fetches so the second run can be shown to do no work.
                fetches[0]++;
                return super.fetchFonts(c, r);
            }
        };
        FontRequestEmojiCompatConfig.FontRequestMetadataLoader loader = new FontRequestEmojiCompatConfig.FontRequestMetadataLoader(ctx, new FontRequest("no.such.fonts", "no.such", "emoji", Collections.emptyList()), helper);
        Loaded cb = new Loaded();
        loader.callback = cb;
        new ServerRunnable(6, loader).run();
        assertNotNull(cb.failure);
        assertNull(cb.repo);
        // After reporting the failure the loader drops its callback, so the failure reaches the
        // callback once only.
        assertNull(loader.callback);
        new ServerRunnable(6, loader).run();
        // With no callback left, the second run returns before fetching fonts.
        assertEquals(1, fetches[0]);
    }

    @Test
    public void lifecyclePauseThenStopOnlyWhenNothingResumedOrStarted() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        owner.pauseSent = false;
        owner.stopSent = false;
        // A resumed activity blocks both dispatches, so the registry stays in its initial state.
        owner.resumedCounter = 1;
        new ServerRunnable(7, owner).run();
        assertEquals(Lifecycle.State.INITIALIZED, owner.registry.state);
        owner.resumedCounter = 0;
        // Nothing resumed but one started: only the pause goes out, moving the registry to
        // STARTED.
        owner.startedCounter = 1;
        new ServerRunnable(7, owner).run();
        assertEquals(Lifecycle.State.STARTED, owner.registry.state);
        assertTrue(owner.pauseSent);
        assertFalse(owner.stopSent);
        // Nothing started either: the stop follows, bringing the registry down to CREATED.
        owner.startedCounter = 0;
        new ServerRunnable(7, owner).run();
        assertEquals(Lifecycle.State.CREATED, owner.registry.state);
        assertTrue(owner.stopSent);
    }

    @Test
    public void toolbarCollapseRemovesTheExpandedActionView() {
        FrameLayout parent = new FrameLayout(ctx);
        View action = new View(ctx);
        parent.addView(action);
        ExpandedActionViewPresenter p = new ExpandedActionViewPresenter();
        ExpandableMenuItem item = new ExpandableMenuItem();
        item.showAsAction = MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
        item.actionView = action;
        item.presenter = p;
        p.expandedItem = item;
        Toolbar bar = new Toolbar();
        // Before a presenter is set the runnable has nothing to collapse and must not fail.
        new ServerRunnable(8, bar).run();
        bar.expandedMenuPresenter = p;
        new ServerRunnable(8, bar).run();
        assertNull(action.getParent());
        assertNull(p.expandedItem);
        // A further run with no expanded item must also be harmless.
        new ServerRunnable(8, bar).run();
    }

    @Test
    public void timeoutAndCancelRunnables() {
        Object[] got = {"unset"};
        // This runnable calls the function with null; the "unset" sentinel makes that call
        // visible.
        new ServerRunnable(2, (Function1<Object, Unit>) x -> { got[0] = x; return Unit.INSTANCE; }).run();
        assertNull(got[0]);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentOverlay o = new ConsentOverlay(a);
        o.showConsent(0, false);
        FrameLayout card = o.overlay;
        boolean[] ran = {false};
        // A callback pending on the overlay's handler; the cancel run must remove it along with
        // the overlay view.
        o.handler.postDelayed(() -> ran[0] = true, 1000);
        new ServerRunnable(4, o).run();
        // Idling well past the one-second delay shows the posted callback was dropped, not merely
        // late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(card.getParent());
        assertNull(o.overlay);
        assertFalse(ran[0]);
    }

    @Test
    public void captureDispatcherBatchesCallbacksAndSurvivesFailures() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        int[] shots = {0};
        // Each capture waits on the gate, so requests made before it opens pile up behind the
        // first capture; the second capture throws.
        CallbackDispatcher d = new CallbackDispatcher(() -> {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (++shots[0] == 2) throw new IllegalStateException("no frame");
            return new ShotFrame(null, null);
        });
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch all = new CountDownLatch(3);
        // This callback throws, to show one failing callback does not stop delivery to the others.
        d.request(f -> { got.add(f); all.countDown(); throw new RuntimeException("bad callback"); });
        d.request(f -> { got.add(f == null ? "null" : f); all.countDown(); return Unit.INSTANCE; });
        d.request(f -> { got.add(f == null ? "null" : f); all.countDown(); return Unit.INSTANCE; });
        gate.countDown();
        assertTrue(all.await(5, TimeUnit.SECONDS));
        assertTrue(got.get(0) instanceof ShotFrame);
        // The two later requests share one capture, which failed, so both receive null and only
        // two captures run in all.
        assertEquals(List.of("null", "null"), got.subList(1, 3));
        assertEquals(2, shots[0]);
        // Once every callback has been served, both the active and queued lists are cleared under
        // the dispatcher's lock.
        synchronized (d.lock) {
            assertNull(d.callbacks);
            assertNull(d.queuedCallbacks);
        }
    }
}
