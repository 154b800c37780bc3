/*
 * Checks two receivers and the log trimmer against preferences and the JSON-lines app log.
 * StoreUpdateWindowReceiver must record a skip only when the window flag is explicitly false.
 * SystemReceiver must turn system broadcasts into lines carrying level, tag, message and optional
 * data. LogTrimTask must drop lines according to their t field.
 */
package com.elnonor.player;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import apk.install.LogTrimTask;
import apk.install.Network2;
import apk.install.SystemReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void disabledUpdateWindowRecordsSkip() {
        SharedPreferences check = app.getSharedPreferences("brix_update_check", 0);
        SharedPreferences window = app.getSharedPreferences("brix_update_window", 0);
        // With no window flag, and again with the flag set to true, nothing may be written to
        // brix_update_check.
        new StoreUpdateWindowReceiver().onReceive(app, new Intent());
        window.edit().putBoolean("window", true).commit();
        new StoreUpdateWindowReceiver().onReceive(app, new Intent());
        assertTrue(check.getAll().isEmpty());
        window.edit().putBoolean("window", false).commit();
        long before = System.currentTimeMillis();
        // Only an explicit false records "skipped-disabled", with a time no earlier than the call.
        new StoreUpdateWindowReceiver().onReceive(app, new Intent());
        assertEquals("skipped-disabled", check.getString("windowResult", null));
        assertTrue(check.getLong("windowAt", 0) >= before);
    }

    @Test
    public void systemBroadcastsBecomeLogLines() throws Exception {
        SystemReceiver r = new SystemReceiver(1);
        for (String a : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, "android.intent.action.BOOT"}) {
            r.onReceive(app, new Intent(a));
        }
        // A boolean state extra on the HDMI broadcast becomes the data {"hdmi":true}.
        r.onReceive(app, new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        // A null intent is ignored without throwing.
        r.onReceive(app, null);
        List<String> got = new ArrayList<>();
        for (String line : Network2.readLines(Network2.logFile(app))) {
            JSONObject o = new JSONObject(line);
            assertTrue(o.getLong("t") > 0);
            // Each line is flattened to level, tag, message and data, with "null" when there is no
            // data object.
            got.add(o.getString("lvl") + " " + o.getString("tag") + " " + o.getString("msg") + " " + o.optJSONObject("data"));
        }
        // Lines follow delivery order; power events carry no data, and the time-changed broadcast
        // logs its action string, android.intent.action.TIME_SET.
        assertEquals(Arrays.asList("info state off {\"state\":\"off\"}", "info state on {\"state\":\"on\"}",
                "info event power connected null", "info event power disconnected null",
                "warn clock step {\"action\":\"android.intent.action.TIME_SET\"}",
                "warn clock step {\"action\":\"android.intent.action.TIMEZONE_CHANGED\"}",
                "info state hdmi {\"hdmi\":true}"), got);
    }

    @Test
    public void logTrimKeepsLinesAfterTheTime() {
        // With a cutoff of 1000, only the line whose t equals 1000 is removed. The line with t
        // 1001 is kept, and so are the non-JSON line, the negative t and the line without t.
        List<String> lines = Arrays.asList("{\"t\":1000}", "{\"t\":1001}", "not json", "{\"t\":-5}", "{\"x\":1}");
        Network2.writeLines(Network2.logFile(app), lines);
        new LogTrimTask(app, 1000).invoke();
        assertEquals(lines.subList(1, 5), Network2.readLines(Network2.logFile(app)));
    }
}
