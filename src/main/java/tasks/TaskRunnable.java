package tasks;

import apk.install.DiagnosticsPanel;
import app.kiosk.support.KioskSupport;
import com.elnonor.player.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

/**
 * kind 1 shows the diagnostics panel; 2 reboots for the activity and puts the answer (or its
 * failure as a Result.Failure) into the queue; 3 reads the lines of a Process into the queue
 * (empty on error); 4 answers on the UI thread whether the activity's WebView is shown (false on
 * error); 5 invokes its Function1 with the second value; any other kind runs a script in the
 * WebView.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                ((DiagnosticsPanel) first).show();
                return;
            case 2: {
                MainActivity activity = (MainActivity) first;
                Object answer;
                try {
                    answer = KioskSupport.rebootDevice(activity.getApplicationContext(), activity.apiBase);
                } catch (Throwable t) {
                    answer = new Result.Failure(t);
                }
                ((ArrayBlockingQueue) second).offer(answer);
                return;
            }
            case 3: {
                ArrayBlockingQueue queue = (ArrayBlockingQueue) first;
                List lines = new ArrayList();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(((Process) second).getInputStream(), Charsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.add(line);
                    }
                } catch (Throwable t) {
                    lines = CollectionsKt.emptyList();
                }
                queue.offer(lines);
                return;
            }
            case 4: {
                ArrayBlockingQueue queue = (ArrayBlockingQueue) second;
                boolean answer;
                try {
                    answer = ((MainActivity) first).webView.isShown();
                } catch (Throwable t) {
                    answer = false;
                }
                queue.offer(answer);
                return;
            }
            case 5:
                ((Function1) first).invoke(second);
                return;
            default:
                try {
                    ((MainActivity) first).webView.evaluateJavascript((String) second, null);
                } catch (Throwable t) {
                }
        }
    }
}
