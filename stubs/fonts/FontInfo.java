// Stands in for androidx.core's FontsContractCompat.FontInfo, wrapping the platform's FontsContract.FontInfo.
// resultCode: 0 OK, 1 not found, 2 unavailable, 3 malformed query.
package fonts;

import android.net.Uri;
import android.provider.FontsContract;

public final class FontInfo {
    public final FontsContract.FontInfo info;
    public final Uri uri;
    public final int resultCode;

    public FontInfo(FontsContract.FontInfo info) {
        this.info = info;
        uri = info.getUri();
        resultCode = info.getResultCode();
    }
}
