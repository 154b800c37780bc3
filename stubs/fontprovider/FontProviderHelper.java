// Stands in for emoji2's FontRequestEmojiCompatConfig.FontProviderHelper: asks the font provider
// through the platform's FontsContract.
package fontprovider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.FontRequest;
import android.provider.FontsContract;

public class FontProviderHelper {
    public FontsContract.FontFamilyResult fetchFonts(Context ctx, FontRequest request) throws PackageManager.NameNotFoundException {
        return FontsContract.fetchFonts(ctx, null, request);
    }
}
