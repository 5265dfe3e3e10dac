/*
 * Hooks process startup to call NotificationTypography.restyleSoon once, passing two timing
 * values.
 */
package ir.seltalix.app;

import android.app.Application;

public final class SeltalixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationTypography.INSTANCE.restyleSoon(this, 1500L, 6000L);
    }
}
