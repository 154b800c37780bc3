// Stands in for androidx.core's TypefaceCompat (impl is its API 29 implementation): builds a
// Typeface from provider fonts with the platform's Font and FontFamily builders.
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import fonts.FontInfo;

import java.io.IOException;

public class TypefaceFactory {
    public static final TypefaceFactory impl = new TypefaceFactory();

    public Typeface createFromFontInfo(Context ctx, FontInfo[] fonts, int style) {
        ContentResolver resolver = ctx.getContentResolver();
        FontFamily.Builder builder = null;
        try {
            for (FontInfo info : fonts) {
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(info.uri, "r", null)) {
                    if (pfd == null) {
                        continue;
                    }
                    Font font = new Font.Builder(pfd).setWeight(info.weight)
                            .setSlant(info.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(info.ttcIndex).build();
                    if (builder == null) {
                        builder = new FontFamily.Builder(font);
                    } else {
                        builder.addFont(font);
                    }
                } catch (IOException e) {
                    // this font is skipped
                }
            }
            if (builder == null) {
                return null;
            }
            FontFamily family = builder.build();
            // The base style is that of the font nearest the asked weight and slant.
            int weight = (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL;
            int slant = (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT;
            FontStyle best = family.getFont(0).getStyle();
            int bestScore = Integer.MAX_VALUE;
            for (int i = 0; i < family.getSize(); i++) {
                FontStyle s = family.getFont(i).getStyle();
                int score = Math.abs(s.getWeight() - weight) / 100 + (s.getSlant() == slant ? 0 : 2);
                if (score < bestScore) {
                    bestScore = score;
                    best = s;
                }
            }
            return new Typeface.CustomFallbackBuilder(family).setStyle(best).build();
        } catch (Exception e) {
            return null;
        }
    }
}
