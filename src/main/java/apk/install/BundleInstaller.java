/*
 * Keeps two bundle directories, player-A and player-B, under the app files dir, and stores the
 * active slot, the last confirmed slot, a counter of unconfirmed boots and the bundle version in
 * the brix.bundles SharedPreferences. installBundle checks free space, builds a stage directory in
 * the cache from the given player.js bytes plus two bundled assets, and hands it to
 * promoteStagedBundle, which replaces the inactive slot and marks it active. resolveActiveUrl
 * turns the active slot into the page URL, rollbackIfUnconfirmed counts boots that were never
 * confirmed, and confirmActive records the active slot as good. These methods share state only
 * through the preferences; the activeSlot field is written only by resolveActiveUrl.
 */
package apk.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import files.CopyErrorHandler;
import files.CopyTerminated;
import kotlin.io.NoSuchFileException;
import kotlin.io.FilesKt;
import kotlin.io.FileAlreadyExistsException;
import java.util.Iterator;
import kotlin.io.FileWalkDirection;
import files.WalkErrorHandler;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A/B player bundle slots: stages new bundles, promotes them into the inactive
 * slot, and rolls back bundles that never confirm.
 */
public final class BundleInstaller
{public String activeSlot;
    public final Context context;
    public final android.content.SharedPreferences prefs;
    public final File slotA;
    public final File slotB;
    /**
     * Called on the cache dir, with the result read as a byte count; a negative result means the
     * free space is unknown.
     */
    public final DeviceProbe freeSpaceProbe;

    public BundleInstaller(Context ctx)
    {super();
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        this.context = ctx;
        this.prefs = ctx.getSharedPreferences("brix.bundles", 0);
        this.slotA = new File(ctx.getFilesDir(), "player-A");
        this.slotB = new File(ctx.getFilesDir(), "player-B");
        final int mode = 5;
        this.freeSpaceProbe = new DeviceProbe(mode);
    }

    public final String resolveActiveUrl()
    {
        String slotName = this.prefs.getString("active", null);
        File slotDir;
        if (Intrinsics.areEqual(slotName, "A")) {
            slotDir = this.slotA;
        } else { slotDir = Intrinsics.areEqual(slotName, "B") ? this.slotB : null; }
        File index = slotDir != null ? new File(slotDir, "index.html") : null;
        if (index != null && index.exists()) {
            this.activeSlot = slotName;
            return "file://" + index.getAbsolutePath();
        }
        this.activeSlot = null;
        return "file:///android_asset/index.html";
    }

    public final void rollbackIfUnconfirmed()
    {
        // Self-heal: the active bundle never confirmed. After 3 unconfirmed boots,
        // roll back by restoring the last-known-good slot.
        String slotName = this.prefs.getString("active", null);
        String lastGood = this.prefs.getString("lastGood", null);
        // Two null values also count as equal, so while no OTA bundle has ever been promoted the
        // counter never moves.
        if (Intrinsics.areEqual(slotName, lastGood)) { return; }

        // Each call with an unconfirmed active slot adds one: the first and second calls only
        // store 1 and 2, and the third stores 3, rolls back and resets the counter to 0.
        int unconfirmed = this.prefs.getInt("unconfirmed", 0) + 1;
        android.content.SharedPreferences.Editor dirEditor = this.prefs.edit();
        dirEditor.putInt("unconfirmed", unconfirmed).apply();
        // Below three, the unconfirmed slot stays active and this boot proceeds on it.
        if (unconfirmed < 3) { return; }

        // Factory-safe: when nothing is known-good yet (fresh install / first
        // bundle never confirmed), clear active so we fall back to the baked
        // index.html asset rather than looping on a non-booting OTA bundle.
        this.prefs.edit().putString("active", lastGood).remove("activeVersion").putInt("unconfirmed", 0).apply();
        // Report the rollback; reporting failures are ignored.
        try {
            String toSlot = lastGood != null ? lastGood : "factory";
            RuntimeException runtimeException = new RuntimeException("A/B bundle rolled back " + slotName + " -> " + toSlot + " after 3 unconfirmed boots/rebuilds");
            Network2.recordError(this.context, "bundle-rollback", runtimeException, "from=" + slotName + " to=" + toSlot);
        } catch (Throwable ignored) { }
    }

    /** A rendered page confirms the active bundle: it becomes the last good one, with no unconfirmed boots. */
    public final void confirmActive()
    {
        // If active is null, lastGood is cleared too, which then matches a null active in
        // rollbackIfUnconfirmed.
        this.prefs.edit().putString("lastGood", this.prefs.getString("active", null)).putInt("unconfirmed", 0).apply();
    }

    /**
     * Returns true only after promoteStagedBundle completes. Any exception on the way, including
     * one from a null bytes array, a failed player.js write or a failed promotion, is logged; the
     * stage is deleted if it was created, and false is returned.
     */
    public final boolean installBundle(String version, byte[] bytes)
    {
        Context context = this.context;
        File stage = null;
        try {
            long required = bytes.length;

            // -1 (probe unavailable) is treated as fits -- never refuse an install on a
            // sampling failure.
            final long RESERVE_BYTES = 32L * 1024L * 1024L;

            DeviceProbe probe = this.freeSpaceProbe;
            long freeBytes = ((Number) probe.invoke(context.getCacheDir())).longValue();
            // Example: a 5 MiB bundle needs 37 MiB free; with 30 MiB free the install is refused
            // before anything is written.
            if (freeBytes >= 0 && freeBytes < required + RESERVE_BYTES) {
                Log.w("BrixBundle", "installBundle refused: low disk (free=" + probe.invoke(context.getCacheDir()) + "B, need=" + required + "B+reserve)");
                try {
                    Network2.reportIssue(context, "bundle-install-lowdisk", "refused bundle install: free=" + probe.invoke(context.getCacheDir()) + "B below need " + required + "B + reserve", "ota", null);
                } catch (Throwable ignored) { }
                return false;
            }
            // System.nanoTime keeps each stage name distinct between attempts, and the recursive
            // delete clears anything already at that path before mkdirs.
            stage = new File(context.getCacheDir(), "bundle-stage-" + System.nanoTime());
            FilesKt.deleteRecursively(stage);
            stage.mkdirs();

            // dist must exist before player.js is opened because FileOutputStream does not create
            // missing parent directories.
            File distDir = new File(stage, "dist");
            distDir.mkdirs();

            // 1. dist/player.js gets the provided bytes.
            FileOutputStream playerOut = new FileOutputStream(new File(stage, "dist/player.js"));
            // On a write failure, closeFinally closes the stream and keeps the write error as the
            // primary one; it is rethrown to the outer catch, which removes the stage.
            try {
                playerOut.write(bytes);
            } catch (Throwable th) {
                kotlin.io.CloseableKt.closeFinally(playerOut, th);
                throw th;
            }
            kotlin.io.CloseableKt.closeFinally(playerOut, null);

            // 2. index.html is copied from the bundled asset so the staged slot can boot;
            // a failed copy is ignored.
            try {
                // If index.html never reaches the stage, resolveActiveUrl will not select this
                // slot later and serves the bundled asset instead.
                InputStream indexIn = context.getAssets().open("index.html");
                try {
                    FileOutputStream indexOut = new FileOutputStream(new File(stage, "index.html"));
                    try {
                        kotlin.io.ByteStreamsKt.copyTo(indexIn, indexOut, 8192);
                    } catch (Throwable th) {
                        kotlin.io.CloseableKt.closeFinally(indexOut, th);
                        throw th;
                    }
                    kotlin.io.CloseableKt.closeFinally(indexOut, null);
                } catch (Throwable th) {
                    kotlin.io.CloseableKt.closeFinally(indexIn, th);
                    throw th;
                }
                kotlin.io.CloseableKt.closeFinally(indexIn, null);
            } catch (Throwable ignored) {
            }

            // 3. src/styles.css is copied from the bundled asset the same way.
            try {
                // src is created first for the same reason as dist: the output stream needs its
                // parent directory to exist.
                File srcDir = new File(stage, "src");
                srcDir.mkdirs();
                InputStream stylesIn = context.getAssets().open("src/styles.css");
                try {
                    FileOutputStream stylesOut = new FileOutputStream(new File(stage, "src/styles.css"));
                    try {
                        kotlin.io.ByteStreamsKt.copyTo(stylesIn, stylesOut, 8192);
                    } catch (Throwable th) {
                        kotlin.io.CloseableKt.closeFinally(stylesOut, th);
                        throw th;
                    }
                    kotlin.io.CloseableKt.closeFinally(stylesOut, null);
                } catch (Throwable th) {
                    kotlin.io.CloseableKt.closeFinally(stylesIn, th);
                    throw th;
                }
                kotlin.io.CloseableKt.closeFinally(stylesIn, null);
            } catch (Throwable ignored) {
            }
            // Exceptions thrown by the promotion leave this try as well, so they also end in the
            // catch below and return false.
            promoteStagedBundle(stage, version);
            // The log reads active back from the preferences, which promoteStagedBundle has just
            // set to the new slot name.
            Log.i("BrixBundle", "installBundle: " + bytes.length + "B v=" + (version != null ? version : "?") + " \u2192 promoted=true active=" + this.prefs.getString("active", null));
            return true;
        } catch (Throwable th) {
            Log.w("BrixBundle", "installBundle failed: " + th.getClass().getSimpleName() + ": " + th.getMessage());
            // A failed attempt leaves no stage directory behind in the cache.
            if (stage != null) FilesKt.deleteRecursively(stage);
            return false;
        }
    }

    /**
     * Replaces the slot that is not active with the stage directory, then records that slot as
     * active with a zero counter. The stage is consumed either by the rename or by the
     * copy-then-delete path.
     */
    public final void promoteStagedBundle(File stage, String version)
    {
        android.content.SharedPreferences prefs = this.prefs;

        String slotName = prefs.getString("active", null);

        String lastGood = prefs.getString("lastGood", null);

        // Active "A" targets B; "B" or no active slot targets A, so the first promotion lands in A
        // and later promotions alternate.
        File targetSlot = Intrinsics.areEqual(slotName, "A") ? this.slotB : this.slotA;
        final String targetName = Intrinsics.areEqual(targetSlot, this.slotA) ? "A" : "B";

        if (Intrinsics.areEqual(lastGood, targetName)) {
                    // overwriting the last-known-good slot (e.g. A-then-B both unconfirmed):
                    // drop lastGood via commit-sync so the rollback target becomes the
                    // factory bundle until a new bundle confirms. Rolling back to the slot we're
                    // overwriting would destroy the only restore point.
                    prefs.edit().remove("lastGood").commit();
                    Log.w("BrixBundle", "promoteStagedBundle: overwriting lastGood slot " + targetName + " while active=" + slotName + " was unconfirmed \u2014 lastGood cleared, rollback target is now the factory bundle");
        }
        // The target is never the active slot, so the running bundle stays intact while the target
        // is emptied so the rename has a free destination.
        FilesKt.deleteRecursively(targetSlot);
        if (!stage.renameTo(targetSlot)) {
            // Rename failed: copy the staged tree over the slot, overwriting, then delete the stage.
            CopyErrorHandler onError = CopyErrorHandler.INSTANCE;
            if (!stage.exists()) {
                onError.onError(stage, new NoSuchFileException(stage, null, "The source file doesn't exist."));
                throw null;
            }
            try {
                // CopyTerminated is checked; this keeps the catch below legal.
                if (false) {
                    throw (CopyTerminated) null;
                }
                // The walk is top-down, so each directory is created before the files inside it
                // are copied.
                Iterator<File> walk = FilesKt.walk(stage, FileWalkDirection.TOP_DOWN).onFail(new WalkErrorHandler(onError)).maxDepth(Integer.MAX_VALUE).iterator();
                while (walk.hasNext()) {
                    File source = (File) walk.next();
                    if (!source.exists()) {
                        onError.onError(source, new NoSuchFileException(source, null, "The source file doesn't exist."));
                        throw null;
                    }
                    // Each entry keeps its path relative to the stage; for example,
                    // stage/dist/player.js goes to the target slot's dist/player.js.
                    File dest = new File(targetSlot, FilesKt.toRelativeString(source, stage));
                    // An existing destination is replaced unless both sides are directories, in
                    // which case it is kept and filled in.
                    if (dest.exists() && (!source.isDirectory() || !dest.isDirectory())
                            && (dest.isDirectory() ? !FilesKt.deleteRecursively(dest) : !dest.delete())) {
                        onError.onError(dest, new FileAlreadyExistsException(source, dest, "The destination file already exists."));
                        throw null;
                    }
                    if (source.isDirectory()) {
                        dest.mkdirs();
                        continue;
                    }
                    // Copies with overwrite, then compares lengths so that a partial copy is
                    // reported to onError.
                    FilesKt.copyTo(source, dest, true, 8192);
                    if (dest.length() != source.length()) {
                        onError.onError(source,
                                new IOException("Source file wasn't copied completely, length of destination file differs."));
                        throw null;
                    }
                }
            } catch (CopyTerminated ignored) { }
            // Reached when the copy loop finishes or stops with CopyTerminated; the stage is then
            // removed.
            FilesKt.deleteRecursively(stage);
        }

        // The preferences are written only after the files are in place, so a slot becomes active
        // only once its contents exist.
        android.content.SharedPreferences.Editor editor = prefs.edit()
                .putString("active", targetName).putInt("unconfirmed", 0);
        if (version != null) {
            // Example: "  2.1 " is stored as "2.1". A blank or null version removes any earlier
            // activeVersion, so an old version never stays attached to the new slot.
            String trimmed = StringsKt.trim(version).toString();
            if (trimmed == null || trimmed.length() == 0) editor.remove("activeVersion");
            else editor.putString("activeVersion", trimmed);
        } else {
            editor.remove("activeVersion");
        }
        editor.apply();
    }
}
