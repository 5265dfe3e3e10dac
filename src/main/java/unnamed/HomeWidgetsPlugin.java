package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Native side of the `ir.seltalix.app/home_widgets` channel:
 *  - `save`       — persist the snapshot and broadcast a widget refresh.
 *  - `placed`     — the stored list of placed widgets (`[]` when none).
 *  - `requestPin` — ask the launcher to place a widget; `false` when unsupported or on failure.
 *  - `takeLaunch` — the widget-tap launch extras, consumed on first read (also sent as
 *                   `launch` on a new tap while the channel is attached).
 *  - `takeActions` / `takeToggles` — queued entries, cleared once read.
 *  - `catalogue`  — the widget catalogue for a language (`[]` on failure).
 */
public final class HomeWidgetsPlugin implements FlutterPlugin, PluginRegistry.NewIntentListener, ActivityAware, MethodChannel.MethodCallHandler {

    /** Broadcast action the receiver listens for. */
    static final String ACTION_TOGGLES_CHANGED = "ir.seltalix.app.widgets.TOGGLES_CHANGED";
    /** Broadcast action the receiver listens for. */
    static final String ACTION_PLACED_CHANGED = "ir.seltalix.app.widgets.PLACED_CHANGED";

    public Context context;
    public MethodChannel methodChannel;

    /** Widget-tap launch extras waiting to be taken by {@code takeLaunch}. */
    public HashMap pendingLaunch;

    /**
     * One receiver instance covers both the toggle and placed actions, so the unregister in
     * onDetachedFromEngine matches the register below.
     */
    public final IndexedReceiver receiver = new IndexedReceiver(1, this);

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "ir.seltalix.app/home_widgets");
        methodChannel.setMethodCallHandler(this);

        IntentFilter filter = new IntentFilter(ACTION_TOGGLES_CHANGED);
        filter.addAction(ACTION_PLACED_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED: only the app's own broadcasts are delivered.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The export flag exists only from API 33, so older devices use the two-argument
            // register.
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // swallowed so the handler and fields below are still cleared.
        try {
            binding.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered — fine.
        }
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        // With the channel null, onNewIntent queues a tap in pendingLaunch instead of sending it.
        methodChannel = null;
        // With the context null, every method call is answered with "unavailable" until the next
        // engine attach.
        context = null;
    }

    // --- Activity attachment: capture a widget-tap launch. -----------------

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        binding.addOnNewIntentListener(this);
        // Read the tap that started the activity, then strip the extra so the same intent does not
        // deliver the tap a second time.
        Intent intent = binding.getActivity().getIntent();
        HashMap launch = EncoderBase.readLaunch(intent);
        // A null read keeps any launch already queued and does not overwrite it.
        if (launch != null) {
            pendingLaunch = launch;
        }
        if (intent != null) {
            intent.removeExtra("ir.seltalix.app.widgets.LAUNCH");
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A config change drops the new-intent listener like a full detach;
        // onReattachedToActivityForConfigChanges adds it back.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activityBinding = binding;
        binding.addOnNewIntentListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) {
            activityBinding.removeOnNewIntentListener(this);
        }
        activityBinding = null;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Intents without launch extras are left untouched for other listeners.
        HashMap launch = EncoderBase.readLaunch(intent);
        if (launch == null) {
            return false;
        }
        intent.removeExtra("ir.seltalix.app.widgets.LAUNCH");
        // While the channel is attached the tap is pushed as "launch"; otherwise it is held until
        // takeLaunch.
        if (methodChannel != null) {
            methodChannel.invokeMethod("launch", launch, null);
        } else {
            pendingLaunch = launch;
        }
        // Returns false even after handling the tap, so other listeners still receive the intent.
        return false;
    }

    public ActivityPluginBinding activityBinding;

    // --- MethodChannel --------------------------------------------------

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Read the field once so a detach during the call cannot null it halfway through.
        final Context ctx = context;
        if (ctx == null) {
            result.error("unavailable", "Not attached", null);
            return;
        }
        switch (call.method) {
            case "save": {
                String snapshot = call.argument("snapshot");
                if (snapshot == null) {
                    result.error("bad_args", "snapshot missing", null);
                    return;
                }
                SharedPreferences prefs = ctx.getApplicationContext()
                        .getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE);
                // apply() updates the in-memory preferences at once, so receivers of the refresh
                // broadcast already read the new snapshot.
                prefs.edit().putString("snapshot", snapshot).apply();
                // setPackage limits delivery to this app's own receivers.
                ctx.sendBroadcast(new Intent("ir.seltalix.app.widgets.REFRESH").setPackage(ctx.getPackageName()));
                result.success(null);
                return;
            }
            case "placed": {
                SharedPreferences prefs = ctx.getApplicationContext()
                        .getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE);
                // The stored string is returned as is; "[]" stands in when nothing has been
                // stored.
                String placed = prefs.getString("placed", null);
                result.success(placed == null ? "[]" : placed);
                return;
            }
            case "catalogue": {
                // The localized widget catalogue; an empty list when there is no provider
                // or it fails.
                String lang = call.argument("lang");
                if (lang == null) {
                    // A missing language falls back to "fa".
                    lang = "fa";
                }
                List rows = CollectionsKt.emptyList();
                try {
                    WidgetsHost host = EncoderBase.homeWidgetsHost;
                    if (host != null) {
                        List catalogue = host.catalogue(ctx, lang);
                        rows = catalogue != null ? catalogue : CollectionsKt.emptyList();
                    }
                } catch (Exception ignored) {
                }
                result.success(rows);
                return;
            }
            case "requestPin": {
                String kind = call.argument("kind");
                WidgetsHost host = EncoderBase.homeWidgetsHost;
                boolean ok = false;
                // The provider is used only when both kind and provider are present; if either is
                // missing, the today-widget fallback below runs on API 26 and up.
                if (kind != null && host != null) {
                    try {
                        ok = host.requestPin(ctx, kind);
                    } catch (Exception ignored) {
                        // Provider failed — degrade to ok=false below.
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without a provider, ask the launcher to pin the today widget directly.
                    try {
                        // Pin requests need API 26, and the launcher may still not support them;
                        // ok then stays false.
                        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
                        if (mgr != null && mgr.isRequestPinAppWidgetSupported()) {
                            ok = mgr.requestPinAppWidget(
                                    new ComponentName(ctx.getPackageName(), "ir.seltalix.app.widgets.TodayWidgetProvider"),
                                    null, null);
                        }
                    } catch (Exception ignored) {
                        // Any failure leaves ok false.
                    }
                }
                result.success(ok);
                return;
            }
            case "takeLaunch": {
                // Read and clear, so a second takeLaunch returns null until a new tap arrives.
                HashMap launch = pendingLaunch;
                pendingLaunch = null;
                result.success(launch);
                return;
            }
            case "takeActions": {
                // Hand over the queued actions and clear the queue so each is taken once.
                SharedPreferences prefs = ctx.getApplicationContext()
                        .getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE);
                String actions;
                // Holding the prefs lock makes read-and-remove one step for any other code in this
                // process that locks the same object; commit() writes the removal before replying.
                synchronized (prefs) {
                    actions = prefs.getString("actions", null);
                    if (actions == null) {
                        actions = "[]";
                    } else {
                        prefs.edit().remove("actions").commit();
                    }
                }
                result.success(actions);
                return;
            }
            case "takeToggles": {
                // Hand over the queued toggle writes and clear them so each applies once.
                SharedPreferences prefs = ctx.getApplicationContext()
                        .getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE);
                String toggles;
                synchronized (prefs) {
                    toggles = prefs.getString("toggles", null);
                    if (toggles == null) {
                        toggles = "[]";
                    } else {
                        prefs.edit().remove("toggles").commit();
                    }
                }
                result.success(toggles);
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
