package com.elvarix;

import com.elvarix.config.Config;

/**
 * Robolectric's application in tests (it takes "Test" + the manifest's application class): each test is a new
 * start of the app, so the database helper that an earlier test's app left in Config is let go first, and so are the
 * plan listeners of its screens (Robolectric destroys none of them).
 */
public class TestZionApplication extends ZionApplication {
    @Override
    public void onCreate() {
        Config.releaseDatabaseHelper();
        Config.plansChangedListeners.clear();
        super.onCreate();
    }
}
