package apk.install;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StatFs;

import com.elnonor.player.MediaProjectionCaptureService;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * kind 0 meminfo, 1 exit reasons (API 30+, else null), 2 the listed prefs that isSensitive allows,
 * 3 storage of filesDir and cacheDir; any other kind stops the capture service.
 */
public final class DiagnosticsSupplier implements Function0 {
    public final Context context;
    public final int kind;

    public DiagnosticsSupplier(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 0: {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(memory);
                    Runtime runtime = Runtime.getRuntime();
                    return new JSONObject().put("availMem", memory.availMem).put("totalMem", memory.totalMem)
                            .put("threshold", memory.threshold).put("lowMemory", memory.lowMemory)
                            .put("heapMax", runtime.maxMemory()).put("heapTotal", runtime.totalMemory()).put("heapFree", runtime.freeMemory());
                }
                case 1: {
                    if (Build.VERSION.SDK_INT < 30) {
                        return null;
                    }
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    JSONArray out = new JSONArray();
                    for (Object o : DeviceApi.recentExitReasons(am, context.getPackageName())) {
                        ApplicationExitInfo exit = (ApplicationExitInfo) o;
                        out.put(new JSONObject().put("at", exit.getTimestamp())
                                .put("reason", DiagnosticsReport.exitReasonName(exit.getReason()))
                                .put("description", exit.getDescription()).put("process", exit.getProcessName()));
                    }
                    return out;
                }
                case 2: {
                    JSONObject out = new JSONObject();
                    for (Object o : DiagnosticsReport.keysByFile.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        String file = (String) entry.getKey();
                        Map stored = context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll();
                        JSONObject section = new JSONObject();
                        for (Object k : (List) entry.getValue()) {
                            String key = (String) k;
                            if (stored.containsKey(key) && DiagnosticsReport.isSensitive(file, key)) {
                                section.put(key, JSONObject.wrap(stored.get(key)));
                            }
                        }
                        out.put(file, section);
                    }
                    return out;
                }
                case 3: {
                    StatFs files = new StatFs(context.getFilesDir().getAbsolutePath());
                    StatFs cache = new StatFs(context.getCacheDir().getAbsolutePath());
                    return new JSONObject().put("filesFree", files.getAvailableBytes()).put("filesTotal", files.getTotalBytes())
                            .put("cacheFree", cache.getAvailableBytes()).put("cacheTotal", cache.getTotalBytes());
                }
                default:
                    context.stopService(new Intent(context, MediaProjectionCaptureService.class));
                    return Unit.INSTANCE;
            }
        } catch (JSONException e) {
            return null;
        }
    }
}
