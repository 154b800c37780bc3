/*
 * Chrome client that forwards page console output to the Android log and supplies the activity's
 * poster image for videos that have none.
 */
package apk.install;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import kotlin.jvm.internal.Intrinsics;

import com.elnonor.player.MainActivity;

public final class PlayerWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PlayerWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final Bitmap getDefaultVideoPoster() {
        // Whatever videoPoster yields is used as the video poster, cast to Bitmap.
        return (Bitmap) this.activity.videoPoster.getValue();
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Intrinsics.checkNotNullParameter(consoleMessage, "m");
        // Every message is logged at info level whatever its own level, e.g. "[ERROR] boom
        // (file.js:12)". Returning true marks it handled, so the WebView does not log it again.
        Log.i("BrixPlayerJS", "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + "  (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        return true;
    }
}
