/*
 * Holds one width-and-height pair in pixels, for display modes and capture sizes.
 */
package apk.install;

public final class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
