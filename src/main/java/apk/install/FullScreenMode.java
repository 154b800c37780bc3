/*
 * Full-screen modes, each carrying a short string tag that names it.
 */
package apk.install;

public enum FullScreenMode {
    RMA("rma-full-screen"),
    A11Y("a11y-full-screen"),
    MEDIA_PROJECTION("full-screen"),
    WEBVIEW("webview");

    public final String tag;

    FullScreenMode(String tag) {
        this.tag = tag;
    }
}
