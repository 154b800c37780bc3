// Stands in for emoji2's FontRequestEmojiCompatConfig; a is its metadata loader.
package androidx.emoji2.text;

import android.content.Context;
import android.provider.FontRequest;

import fontprovider.FontProviderHelper;

public final class s_2 {
    public final r_2 a;

    public s_2(Context ctx, FontRequest request) {
        a = new r_2(ctx, request, new FontProviderHelper());
    }
}
