// Stands in for androidx.core's TypefaceCompat (impl is its API 29 implementation): builds a
// Typeface from provider fonts with the platform's FontsContract.
package typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontsContract;

import fonts.FontInfo;

public class TypefaceFactory {
    public static final TypefaceFactory impl = new TypefaceFactory();

    public Typeface createFromFontInfo(Context ctx, FontInfo[] fonts, int style) {
        FontsContract.FontInfo[] platform = new FontsContract.FontInfo[fonts.length];
        for (int i = 0; i < fonts.length; i++) platform[i] = fonts[i].info;
        try {
            Typeface typeface = FontsContract.buildTypeface(ctx, null, platform);
            return typeface == null ? null : Typeface.create(typeface, style);
        } catch (Exception e) {
            return null;
        }
    }
}
