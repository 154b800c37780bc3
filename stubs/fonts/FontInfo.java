// Stands in for androidx.core's FontsContractCompat.FontInfo, copied from the platform's FontsContract.FontInfo.
// resultCode: 0 OK, 1 not found, 2 unavailable, 3 malformed query.
package fonts;

import android.net.Uri;
import android.provider.FontsContract;

public final class FontInfo {
    public final Uri uri;
    public final int ttcIndex;
    public final int weight;
    public final boolean italic;
    public final int resultCode;

    public FontInfo(FontsContract.FontInfo info) {
        uri = info.getUri();
        ttcIndex = info.getTtcIndex();
        weight = info.getWeight();
        italic = info.isItalic();
        resultCode = info.getResultCode();
    }
}
