package apk.install;

public final class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Resolution && ((Resolution) other).width == width && ((Resolution) other).height == height;
    }

    @Override
    public final int hashCode() {
        return width * 31 + height;
    }

    @Override
    public final String toString() {
        return "Resolution(width=" + width + ", height=" + height + ")";
    }
}
