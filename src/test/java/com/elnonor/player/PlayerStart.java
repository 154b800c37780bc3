/*
 * Starts the player once as a runnable harness with no assertions. It optionally writes an API
 * base override, launches MainActivity, runs the main looper for a set time, and prints the loaded
 * URL, the view tree and the app log to standard output.
 */
package com.elnonor.player;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import apk.install.Network2;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part only: starts the player under Robolectric as Android would (the launcher intent),
 * lets the main looper run, and prints what the player shows. Run with the README's start command;
 * -Dapibase=URL writes files/apibase.override first, as a device owner would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        // Sends Robolectric log output to standard output so it appears alongside the printout.
        ShadowLog.stream = System.out;
        Context ctx = RuntimeEnvironment.getApplication();
        String apiBase = System.getProperty("apibase");
        // If the property is absent or empty, no override file is written.
        if (apiBase != null && !apiBase.isEmpty()) {
            try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "apibase.override"))) {
                w.write(apiBase);
            }
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Looper time is simulated, so there is no real wait; -Dseconds sets its length, 5 by
        // default.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("seconds", 5)));
        WebView webView = activity.webView;
        // Prints null if the activity did not create a WebView.
        System.out.println("== loaded URL: " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
        System.out.println("== views on screen:");
        printViews(activity.getWindow().getDecorView(), "  ");
        System.out.println("== app log (" + Network2.logFile(ctx) + "):");
        java.util.List<String> lines = Network2.readLines(Network2.logFile(ctx));
        if (lines.isEmpty()) System.out.println("  (no lines yet)");
        for (String line : lines) {
            System.out.println("  " + line);
        }
    }

    /**
     * Prints depth-first, indenting two more spaces per level and marking each view that is not
     * visible as hidden.
     */
    private static void printViews(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
