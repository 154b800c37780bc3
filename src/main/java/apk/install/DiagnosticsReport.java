/*
 * Gathers a one-shot diagnostics report as a JSON string: thread, memory, exit-reason, preference
 * and storage sections, build facts, then as many recent logcat lines as fit a size budget. Each
 * section comes from a supplier run through putSection, so a section that fails is left out
 * instead of sinking the report. readLogcat runs the logcat tool under a 3000 ms timeout, and
 * buildReport keeps the newest lines that fit. keysByFile and sensitiveWords are the static tables
 * that isSensitive checks a file and key against.
 */
package apk.install;

import android.content.Context;
import android.os.Build;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import tasks.TaskRunnable;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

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
     * Maps a preference file name to the only keys isSensitive accepts for that file; insertion
     * order is kept.
     */
    public static final LinkedHashMap keysByFile;
    public static final List sensitiveWords;

    static {
        Pair bundles = new Pair("brix.bundles", CollectionsKt.listOf(new String[]{"active", "lastGood", "activeVersion", "unconfirmed"}));
        Pair boot = new Pair("brix_boot", CollectionsKt.listOf(new String[]{"reboot_count", "viewRotationDeg"}));
        Pair updateWindow = new Pair("brix_update_window", CollectionsKt.listOf(new String[]{"window", "hourLocal", "forceAfterDays", "windowMinutes", "force"}));
        Pair updateCheck = new Pair("brix_update_check", CollectionsKt.listOf(new String[]{"availability", "availableVersionCode", "checkedAt", "error", "windowAt", "windowResult"}));
        Pair apk = new Pair("brix.apk", CollectionsKt.listOf("failedShas"));
        Pair[] pairs = {bundles, boot, updateWindow, updateCheck, apk};
        LinkedHashMap linkedHashMap = new LinkedHashMap(kotlin.collections.MapsKt.mapCapacity(5));
        for (int i = 0; i < 5; i++) {
            Pair pair = pairs[i];
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
        keysByFile = linkedHashMap;
        // Lowercase substrings; if a listed key's lowercased name contains any of them,
        // isSensitive returns false.
        sensitiveWords = CollectionsKt.listOf(new String[]{"token", "secret", "password", "passphrase", "key", "auth", "bearer", "credential"});
    }

    public static String buildReport(Context context) throws JSONException {
        Object list;
        Intrinsics.checkNotNullParameter(context, "ctx");
        JSONObject jSONObject = new JSONObject();
        // Each supplier runs in turn; a throw or a null result just omits that key.
        putSection(jSONObject, "threads", new ApkInstallHelper(7));
        putSection(jSONObject, "meminfo", new DiagnosticsSupplier(context, 0));
        putSection(jSONObject, "exitReasons", new DiagnosticsSupplier(context, 1));
        putSection(jSONObject, "prefs", new DiagnosticsSupplier(context, 2));
        putSection(jSONObject, "storage", new DiagnosticsSupplier(context, 3));
        // The build facts are added before the budget is computed below, so their size counts
        // against the room left for logcat.
        jSONObject.put("at", System.currentTimeMillis());
        jSONObject.put("sdk", Build.VERSION.SDK_INT);
        jSONObject.put("device", Build.MANUFACTURER + ' ' + Build.MODEL);
        // A logcat failure yields an empty list, so the report still carries a logcat array.
        try {
            list = readLogcat();
        } catch (Throwable th) {
            list = new Result.Failure(th);
        }
        List logcat = CollectionsKt.emptyList();
        List list2 = (List) (list instanceof Result.Failure ? logcat : list);
        // Room left for log lines under the report size budget; newest lines are kept
        int length = 524224 - jSONObject.toString().length();
        // Lines are taken newest first, and each costs its UTF-8 byte length plus 4. The first
        // line that pushes the running total over the budget stops the walk. With 100 to spare and
        // lines of 50, 30 and 20 bytes (oldest to newest), the costs run 24, 58, then 112, so only
        // the two newest lines are kept. If the budget is zero or negative, the array stays empty.
        if (length > 0) {
            ArrayDeque deque = new ArrayDeque();
            Iterator iterator = CollectionsKt.asReversed(list2).iterator();
            int total = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    logcat = CollectionsKt.toList(deque);
                    break;
                }
                String str = (String) iterator.next();
                total += str.getBytes(Charsets.UTF_8).length + 4;
                if (total > length) {
                    logcat = CollectionsKt.toList(deque);
                    break;
                }
                // addFirst undoes the reversed walk, so the kept lines end up ordered oldest to
                // newest.
                deque.addFirst(str);
            }
        }
        jSONObject.put("logcat", new JSONArray((Collection<?>) logcat));
        String string = jSONObject.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Turns an exit-reason code into a readable name. Codes 0 to 16 have fixed names; any other
     * value becomes "code-" plus the number, such as "code-17" or "code--1".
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
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(key, "key");
        List list = (List) keysByFile.get(file);
        // A file not in keysByFile, or a key not listed for that file, is rejected before any word
        // check. For example, ("brix_boot", "reboot_count") passes here and, containing no listed
        // word, returns true.
        if (list == null || !list.contains(key)) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String strToLowerCase = key.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(strToLowerCase, "toLowerCase(...)");
        List list2 = sensitiveWords;
        // With an empty word list, every listed key returns true.
        if ((list2 instanceof Collection) && list2.isEmpty()) {
            return true;
        }
        Iterator it = list2.iterator();
        while (it.hasNext()) {
            if (StringsKt.contains(strToLowerCase, (String) it.next(), false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dumps up to 500 recent log lines and returns them. It returns an empty list when the process
     * cannot start or when no result arrives within 3000 ms.
     */
    public static List readLogcat() throws InterruptedException {
        List result = CollectionsKt.emptyList();
        List command;
        // The --pid filter is used on API 24 and up; older versions run the same command without
        // it.
        if (Build.VERSION.SDK_INT >= 24) {
            command = CollectionsKt.listOf(new String[]{"logcat", "-d", "-t", "500", "--pid=" + android.os.Process.myPid()});
        } else {
            command = CollectionsKt.listOf(new String[]{"logcat", "-d", "-t", "500"});
        }
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Throwable unused) {
            return result;
        }
        ArrayBlockingQueue arrayBlockingQueue = new ArrayBlockingQueue(1);
        // The reader thread is a daemon, so a stuck read cannot keep the process alive. It
        // receives the queue and the process, and this method waits only on the queue's single
        // slot.
        Thread thread = new Thread(new TaskRunnable(3, arrayBlockingQueue, process), "tessel-logcat-read");
        thread.setDaemon(true);
        thread.start();
        // poll returns null on timeout; the process is destroyed on both the result and the
        // timeout path.
        List lines = (List) arrayBlockingQueue.poll(3000L, TimeUnit.MILLISECONDS);
        try {
            process.destroy();
        } catch (Throwable unused2) {
        }
        if (lines != null) {
            result = lines;
        }
        return result;
    }

    /**
     * Runs the supplier and stores its value under the key. A throw is wrapped as a Result.Failure
     * and then treated like null, so in either case the key is not written.
     */
    public static void putSection(JSONObject jSONObject, String str, kotlin.jvm.functions.Function0 callable) throws JSONException {
        Object failure;
        try {
            failure = callable.invoke();
        } catch (Throwable th) {
            failure = new Result.Failure(th);
        }
        if (failure instanceof Result.Failure) {
            failure = null;
        }
        if (failure != null) {
            jSONObject.put(str, failure);
        }
    }
}
