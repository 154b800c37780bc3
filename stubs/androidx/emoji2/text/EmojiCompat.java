// Stands in for emoji2's EmojiCompat (served as an AAR only): its MetadataRepoLoaderCallback, told when the
// emoji metadata has loaded or has failed to load.
package androidx.emoji2.text;

public final class EmojiCompat {
    public abstract static class MetadataRepoLoaderCallback {
        public abstract void onLoaded(MetadataRepo metadataRepo);

        public abstract void onFailed(Throwable throwable);
    }
}
