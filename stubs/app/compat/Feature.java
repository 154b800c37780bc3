// Stands in for androidx.webkit's ConditionallySupportedFeature (used as a type only).
package app.compat;

public interface Feature {
}
