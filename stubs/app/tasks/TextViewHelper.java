// Stands in for androidx.core's TextViewCompat.Api23Impl: API 23 TextView getters.
package app.tasks;

import android.widget.TextView;

public final class TextViewHelper {
    public static int breakStrategy(TextView view) {
        return view.getBreakStrategy();
    }

    public static int hyphenationFrequency(TextView view) {
        return view.getHyphenationFrequency();
    }
}
