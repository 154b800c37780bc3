/*
 * Three permission outcomes, each carrying a lowercase label string.
 */
package apk.install;

public enum PermissionState {
    GRANTED("granted"),
    MISSING("missing"),
    NOT_NEEDED("not-needed");

    public final String label;

    PermissionState(String label) {
        this.label = label;
    }
}
