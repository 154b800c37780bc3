// Stands in for androidx.core's TextViewCompat.Api24Impl: the ICU symbols of a locale.
package app.tasks;

import android.icu.text.DecimalFormatSymbols;

import java.util.Locale;

public final class LocaleHelper {
    public static DecimalFormatSymbols decimalFormatSymbols(Locale locale) {
        return DecimalFormatSymbols.getInstance(locale);
    }
}
