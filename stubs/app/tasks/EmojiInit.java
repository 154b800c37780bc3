// Stands in for emoji2's EmojiCompatInitializer.BackgroundDefaultLoader: holds the application context
// that BackgroundTask's default case builds the emoji config from.
package app.tasks;

import android.content.Context;

public final class EmojiInit {
    public final Context context;

    public EmojiInit(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
