package apk.install;

import android.content.Context;
import android.os.Build;

import collections.ArrayUtils;
import collections.CollectionUtil;
import collections.DequeList;
import collections.EmptyLists;
import collections.ReversedList;
import tasks.TaskRunnable;
import text.Charsets;
import text.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DiagnosticsReport {
    /**
     * Maps each prefs file name to the keys listed for it, in insertion order.
     */
    public static final LinkedHashMap keysByFile;
    public static final List sensitiveWords;

    static {
        results.Pair bundles = new results.Pair("brix.bundles", collections.ArrayUtils.listOf(new String[]{"active", "lastGood", "activeVersion", "unconfirmed"}));
        results.Pair boot = new results.Pair("brix_boot", collections.ArrayUtils.listOf(new String[]{"reboot_count", "viewRotationDeg"}));
        results.Pair updateWindow = new results.Pair("brix_update_window", collections.ArrayUtils.listOf(new String[]{"window", "hourLocal", "forceAfterDays", "windowMinutes", "force"}));
        results.Pair updateCheck = new results.Pair("brix_update_check", collections.ArrayUtils.listOf(new String[]{"availability", "availableVersionCode", "checkedAt", "error", "windowAt", "windowResult"}));
        results.Pair apk = new results.Pair("brix.apk", androidx.emoji2.text.d_2.h0("failedShas"));
        results.Pair[] pairs = {bundles, boot, updateWindow, updateCheck, apk};
        LinkedHashMap linkedHashMap = new LinkedHashMap(androidx.emoji2.text.d_2.i0(5));
        for (int i = 0; i < 5; i++) {
            results.Pair pair = pairs[i];
            linkedHashMap.put(pair.first, pair.second);
        }
        keysByFile = linkedHashMap;
        // These words are matched as substrings of the lowercased key, so "authToken" matches both
        // "auth" and "token".
        sensitiveWords = collections.ArrayUtils.listOf(new String[]{"token", "secret", "password", "passphrase", "key", "auth", "bearer", "credential"});
    }

    public static String buildReport(Context context) throws JSONException {
        Object list;
        intrinsics.Checks.checkParamNotNull(context, "ctx");
        JSONObject jSONObject = new JSONObject();
        // A section whose supplier throws or returns null is left out of the report.
        putSection(jSONObject, "threads", new ApkInstallHelper(7));
        putSection(jSONObject, "meminfo", new DiagnosticsSupplier(context, 0));
        putSection(jSONObject, "exitReasons", new DiagnosticsSupplier(context, 1));
        putSection(jSONObject, "prefs", new DiagnosticsSupplier(context, 2));
        putSection(jSONObject, "storage", new DiagnosticsSupplier(context, 3));
        jSONObject.put("at", System.currentTimeMillis());
        jSONObject.put("sdk", Build.VERSION.SDK_INT);
        jSONObject.put("device", Build.MANUFACTURER + ' ' + Build.MODEL);
        try {
            list = readLogcat();
        } catch (Throwable th) {
            list = new results.Failure(th);
        }
        // A failed logcat read falls back to an empty list.
        List logcat = EmptyLists.EMPTY;
        List list2 = (List) (list instanceof results.Failure ? logcat : list);
        // Room left for log lines under the report size budget; newest lines are kept
        int length = 524224 - jSONObject.toString().length();
        // With no room left, logcat stays empty.
        if (length > 0) {
            DequeList deque = new DequeList();
            // Walks from newest to oldest, adding each line at the front so the kept lines stay in
            // their original order. It stops at the first line that does not fit, even if older,
            // shorter lines would.
            Iterator iterator = new ReversedList(list2).iterator();
            int total = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    logcat = CollectionUtil.toList(deque);
                    break;
                }
                String str = (String) iterator.next();
                // Each line costs its encoded byte length plus 4. With 500,000 bytes of room,
                // 5,000 lines of 96 bytes fill it exactly.
                total += str.getBytes(Charsets.DEFAULT).length + 4;
                if (total > length) {
                    logcat = CollectionUtil.toList(deque);
                    break;
                }
                deque.addFirst(str);
            }
        }
        jSONObject.put("logcat", new JSONArray((Collection<?>) logcat));
        String string = jSONObject.toString();
        intrinsics.Checks.checkValueNotNull(string, "toString(...)");
        return string;
    }

    /**
     * Codes 0 to 16 have names. Anything else becomes "code-" plus the number, so 99 gives
     * "code-99".
     */
    public static String exitReasonName(int i) {
        switch (i) {
            case 0:
                return "unknown";
            case 1:
                return "exit-self";
            case 2:
                return "signaled";
            case 3:
                return "low-memory";
            case 4:
                return "crash";
            case 5:
                return "crash-native";
            case 6:
                return "anr";
            case 7:
                return "initialization-failure";
            case 8:
                return "permission-change";
            case 9:
                return "excessive-resource-usage";
            case 10:
                return "user-requested";
            case 11:
                return "user-stopped";
            case 12:
                return "dependency-died";
            case 13:
                return "other";
            case 14:
                return "freezer";
            case 15:
                return "package-state-change";
            case 16:
                return "package-updated";
            default:
                return "code-" + i;
        }
    }

    // True only for listed keys whose name contains none of the sensitive words
    public static boolean isSensitive(String file, String key) {
        intrinsics.Checks.checkParamNotNull(file, "file");
        intrinsics.Checks.checkParamNotNull(key, "key");
        List list = (List) keysByFile.get(file);
        // A file not in keysByFile, or a key not listed for it, gives false.
        if (list == null || !list.contains(key)) {
            return false;
        }
        String strToLowerCase = key.toLowerCase(Locale.ROOT);
        intrinsics.Checks.checkValueNotNull(strToLowerCase, "toLowerCase(...)");
        List list2 = sensitiveWords;
        // With an empty word list, every listed key gives true.
        if ((list2 instanceof Collection) && list2.isEmpty()) {
            return true;
        }
        Iterator it = list2.iterator();
        while (it.hasNext()) {
            if (StringUtils.contains(strToLowerCase, (String) it.next(), false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns at most the last 500 logcat lines. The result is empty if logcat cannot start or
     * gives nothing within 3000 ms.
     */
    public static List readLogcat() throws InterruptedException {
        List result = EmptyLists.EMPTY;
        List command;
        // From API 24 the dump is limited to this process with --pid.
        if (Build.VERSION.SDK_INT >= 24) {
            command = ArrayUtils.listOf(new String[]{"logcat", "-d", "-t", "500", "--pid=" + android.os.Process.myPid()});
        } else {
            command = ArrayUtils.listOf(new String[]{"logcat", "-d", "-t", "500"});
        }
        Process process;
        try {
            // stderr is merged into stdout so the reader sees both.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Throwable unused) {
            return result;
        }
        ArrayBlockingQueue arrayBlockingQueue = new ArrayBlockingQueue(1);
        Thread thread = new Thread(new TaskRunnable(3, arrayBlockingQueue, process), "tessel-logcat-read");
        // Daemon, so a reader still blocked after the timeout does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        List lines = (List) arrayBlockingQueue.poll(3000L, TimeUnit.MILLISECONDS);
        // The logcat process is destroyed whether or not lines arrived in time.
        try {
            process.destroy();
        } catch (Throwable unused2) {
        }
        if (lines != null) {
            result = lines;
        }
        return result;
    }

    public static void putSection(JSONObject jSONObject, String str, functions.Callable callable) throws JSONException {
        Object failure;
        try {
            failure = callable.call();
        } catch (Throwable th) {
            failure = new results.Failure(th);
        }
        // Failure and null results both leave the key out instead of writing it.
        if (failure instanceof results.Failure) {
            failure = null;
        }
        if (failure != null) {
            jSONObject.put(str, failure);
        }
    }
}
