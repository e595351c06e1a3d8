package com.parse;

/**
 * Parse keeps its setup in statics, which outlive one test's application: this resets them so
 * the next test's application can initialize Parse again.
 */
public final class ParseTestHelper {

    private ParseTestHelper() {
    }

    public static void destroy() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // The command cache's connectivity notifier is never set up under Robolectric, so its
            // onDestroy fails before the plugins are reset.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
