/*
 * One Runnable type that carries out several unrelated jobs, chosen by kind, with each branch
 * casting payload to the object it needs. Kinds range from releasing a video plane and serving a
 * LAN socket to loading emoji metadata and sending delayed process lifecycle events. Any kind
 * above 9 takes a WidgetHelper payload. A kind paired with the wrong payload type fails at the
 * cast when run, not at construction.
 */
package apk.install;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Trace;
import android.provider.FontsContract;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataListReader;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import kotlin.collections.CollectionsKt;
import com.elnonor.player.MainActivity;
import com.elnonor.player.MediaProjectionConsentActivity;
import fontprovider.FontProviderHelper;
import menu.ExpandableMenuItem;
import text.BufferUtils;
import typeface.TypefaceFactory;
import widgets.ExpandedActionViewPresenter;
import widgets.WidgetHelper;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ServerRunnable implements Runnable {
    /**
     * Selects the branch in run; whoever creates the instance must pair it with a payload of the
     * matching type.
     */
    public final int kind;
    public final Object payload;

    public ServerRunnable(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    /**
     * Kind 6. Builds the emoji typeface and metadata from a fetched font and hands the result, or
     * any failure, to loader.callback under loader.lock. loader.cleanUp() runs on both paths.
     */
    private final void loadEmojiMetadata() {
        FontRequestEmojiCompatConfig.FontRequestMetadataLoader loader = (FontRequestEmojiCompatConfig.FontRequestMetadataLoader) this.payload;
        // Nothing is fetched when loader.callback is already null at the start.
        synchronized (loader.lock) {
            if (loader.callback == null) {
                return;
            }
        }
        try {
            fonts.FontInfo fontInfo = loader.retrieveFontInfo();
            int resultCode = fontInfo.resultCode;
            if (resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                synchronized (loader.lock) {
                }
            }
            // Any result code other than RESULT_CODE_OK goes to the failure path below.
            if (resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            MetadataRepo metadataRepo;
            try {
                // Each beginSection here is matched by exactly one endSection on every path. The
                // inner catch or the success line closes the MetadataRepo section, and the finally
                // closes the outer one, including when "Unable to open file." is thrown before the
                // inner section starts.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontProviderHelper fontProviderHelper = loader.fontProviderHelper;
                fontProviderHelper.getClass();
                // Builds the typeface from the single fetched FontInfo in normal style, then maps
                // the font file. Both must succeed before the metadata is read.
                Typeface typeface = TypefaceFactory.impl.createFromFontInfo(loader.context, new fonts.FontInfo[]{fontInfo}, Typeface.NORMAL);
                MappedByteBuffer buffer = BufferUtils.mapFile(loader.context, fontInfo.uri);
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    metadataRepo = new MetadataRepo(typeface, MetadataListReader.read(buffer));
                } catch (Throwable th) {
                    Trace.endSection();
                    throw th;
                }
                Trace.endSection();
            } finally {
                Trace.endSection();
            }
            // loader.callback is read again under the lock, so if it is now null the callback is
            // skipped without error.
            synchronized (loader.lock) {
                EmojiCompat.MetadataRepoLoaderCallback callback = loader.callback;
                if (callback != null) {
                    callback.onLoaded(metadataRepo);
                }
            }
            loader.cleanUp();
        } catch (Throwable th2) {
            // A throw from building the typeface, mapping the file or reading the metadata also
            // ends up here and reaches onFailed.
            synchronized (loader.lock) {
                EmojiCompat.MetadataRepoLoaderCallback callback = loader.callback;
                if (callback != null) {
                    callback.onFailed(th2);
                }
            }
            loader.cleanUp();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Object obj = this.payload;
        switch (i) {
            case 0:
                ((VideoPlane) obj).release();
                return;
            case 1:
                // Kind 1 accepts connections one at a time on the running thread and handles each
                // before accepting the next. A failure while handling or closing one socket is
                // swallowed, so the loop continues. Only a throw from accept, such as after the
                // server socket is closed, ends the task.
                ServerSocket serverSocket = (ServerSocket) obj;
                ServerSocket endpointSocket = LanEndpoint.serverSocket;
                try {
                    while (true) {
                        Socket socket = serverSocket.accept();
                        try {
                            kotlin.jvm.internal.Intrinsics.checkNotNull(socket);
                            LanEndpoint.handleConnection(socket);
                        } catch (Throwable th) {
                        }
                        try {
                            // The socket is closed whether or not handling threw.
                            socket.close();
                        } catch (Throwable th2) {
                        }
                    }
                } catch (Throwable th3) {
                    return;
                }
            case 2:
                ((kotlin.jvm.functions.Function1) obj).invoke(null);
                return;
            case 3:
                // Kind 3 logs, then starts MainActivity with NEW_TASK and CLEAR_TOP and finishes
                // the consent activity. finish still runs if startActivity throws.
                Log.w("TesselCapture", "screen-capture consent unanswered after 15000ms \u2014 taking the screen back");
                MediaProjectionConsentActivity mediaProjectionConsentActivity = (MediaProjectionConsentActivity) obj;
                mediaProjectionConsentActivity.getClass();
                try {
                    mediaProjectionConsentActivity.startActivity(new Intent(mediaProjectionConsentActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } catch (Throwable th4) {
                }
                mediaProjectionConsentActivity.finish();
                return;
            case 4:
                ((ConsentOverlay) obj).dismiss();
                return;
            case 5:
                // Kind 5 runs the task once, outside the lock; a throw gives a null frame. Under
                // the lock, the current callbacks are taken (an empty list if none), the queued
                // ones become current, and flush is called only when queued ones existed. Each
                // taken callback then gets the frame outside the lock, and one throwing does not
                // stop the rest.
                CallbackDispatcher callbackDispatcher = (CallbackDispatcher) obj;
                ShotFrame shotFrame = null;
                try {
                    shotFrame = (ShotFrame) callbackDispatcher.task.invoke();
                } catch (Throwable unused) {
                }
                List list;
                synchronized (callbackDispatcher.lock) {
                    list = callbackDispatcher.callbacks;
                    if (list == null) {
                        list = CollectionsKt.emptyList();
                    }
                    ArrayList arrayList = (ArrayList) (callbackDispatcher.callbacks = callbackDispatcher.queuedCallbacks);
                    callbackDispatcher.queuedCallbacks = null;
                    if (arrayList != null) {
                        callbackDispatcher.flush();
                    }
                }
                for (kotlin.jvm.functions.Function1 callback : (List<kotlin.jvm.functions.Function1>) list) {
                    try {
                        callback.invoke(shotFrame);
                    } catch (Throwable th5) {
                    }
                }
                return;
            case 6:
                loadEmojiMetadata();
                return;
            case 7:
                // The counters are read when this runs, not when it was posted, so a non-zero
                // resumedCounter at that moment sends no ON_PAUSE.
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "this$0");
                int counter = owner.resumedCounter;
                LifecycleRegistry registry = owner.registry;
                // ON_PAUSE is sent only when resumedCounter is 0. ON_STOP follows only when
                // startedCounter is also 0 and pauseSent is set.
                if (counter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                    return;
                }
                return;
            case 8:
                // Kind 8 collapses the toolbar's expanded action view only when it has a presenter
                // with an expanded item; otherwise nothing happens.
                ExpandedActionViewPresenter presenter = ((Toolbar) obj).expandedMenuPresenter;
                ExpandableMenuItem menuItem = presenter == null ? null : presenter.expandedItem;
                if (menuItem != null) {
                    menuItem.collapseActionView();
                }
                return;
            case 9:
                // The payload is unused.
                PageCapture.startNext();
                return;
            default:
                ((WidgetHelper) obj).getClass();
                return;
        }
    }
}
