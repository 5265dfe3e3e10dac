/* Stand-in for the Flutter embedding (a host these machines lack): plain and in-process, only the members the app calls. */
package io.flutter.embedding.engine.loader;

import android.content.Context;

import java.io.File;

/** Finds the app's Dart bundle; there is nothing to load. */
public class FlutterLoader {
    private String bundlePath;

    public void startInitialization(Context applicationContext) {
        bundlePath = new File(applicationContext.getApplicationInfo().dataDir, "flutter_assets").getPath();
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (bundlePath == null) throw new IllegalStateException("startInitialization was not called");
    }

    public String findAppBundlePath() {
        return bundlePath;
    }
}
