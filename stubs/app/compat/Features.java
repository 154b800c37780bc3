// Stands in for androidx.webkit's WebViewFeatureInternal: loading it builds the features
// (public name, glue name, first framework SDK or 0).
package app.compat;

/**
 * Builds only seventeen features, each kept solely in FeatureFlag.all; androidx.webkit's
 * WebViewFeatureInternal holds many more, each in a static field of its own.
 */
public final class Features {
    public static final Features defaultInstance = new Features();

    static {
        new FeatureFlag("VISUAL_STATE_CALLBACK", "VISUAL_STATE_CALLBACK", 23);
        new FeatureFlag("OFF_SCREEN_PRERASTER", "OFF_SCREEN_PRERASTER", 23);
        new FeatureFlag("SAFE_BROWSING_ENABLE", "SAFE_BROWSING_ENABLE", 26);
        new FeatureFlag("DISABLED_ACTION_MODE_MENU_ITEMS", "DISABLED_ACTION_MODE_MENU_ITEMS", 24);
        new FeatureFlag("START_SAFE_BROWSING", "START_SAFE_BROWSING", 27);
        new FeatureFlag("RECEIVE_WEB_RESOURCE_ERROR", "RECEIVE_WEB_RESOURCE_ERROR", 23);
        new FeatureFlag("RECEIVE_HTTP_ERROR", "RECEIVE_HTTP_ERROR", 23);
        new FeatureFlag("SHOULD_OVERRIDE_WITH_REDIRECTS", "SHOULD_OVERRIDE_WITH_REDIRECTS", 24);
        new FeatureFlag("GET_WEB_VIEW_CLIENT", "GET_WEB_VIEW_CLIENT", 26);
        new FeatureFlag("GET_WEB_CHROME_CLIENT", "GET_WEB_CHROME_CLIENT", 26);
        new FeatureFlag("GET_WEB_VIEW_RENDERER", "GET_WEB_VIEW_RENDERER", 29);
        new FeatureFlag("WEB_VIEW_RENDERER_TERMINATE", "WEB_VIEW_RENDERER_TERMINATE", 29);
        new FeatureFlag("WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE", "WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE", 29);
        new FeatureFlag("PROXY_OVERRIDE", "PROXY_OVERRIDE", 0);
        new FeatureFlag("MULTI_PROCESS", "MULTI_PROCESS_QUERY", 0);
        new FeatureFlag("FORCE_DARK", "FORCE_DARK", 29);
        new FeatureFlag("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING", 33);
    }
}
