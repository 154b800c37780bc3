package apk.install;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A dialog with the bridge's live status, config, network and device snapshots. dialog is null
 * while the panel is hidden; the panel is its dialog's dismiss listener.
 */
public final class DiagnosticsPanel implements DialogInterface.OnDismissListener {
    public final Activity activity;
    public Dialog dialog;

    public DiagnosticsPanel(Activity activity) {
        this.activity = activity;
    }

    public final void show() {
        if (dialog != null) return;
        String[] names = {"status", "config", "network", "device"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            String body;
            try {
                Object section = new ApkInstallHelper(3 + i).invoke();
                body = section instanceof JSONObject ? ((JSONObject) section).toString(2) : String.valueOf(section);
            } catch (Throwable t) {
                body = "unavailable: " + t;
            }
            text.append(names[i]).append(": ").append(body).append("\n\n");
        }
        TextView view = new TextView(activity);
        view.setTypeface(Typeface.MONOSPACE);
        view.setPadding(24, 24, 24, 24);
        view.setText(text);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        Dialog d = new Dialog(activity);
        d.setTitle("Diagnostics");
        d.setContentView(scroll);
        d.setOnDismissListener(this);
        dialog = d;
        d.show();
    }

    public final void dismiss() {
        Dialog d = dialog;
        dialog = null;
        if (d != null) d.dismiss();
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        dialog = null;
    }
}
