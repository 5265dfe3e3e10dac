/*
 * Builds, per device maker, an ordered list of intents that each aim at a vendor screen for
 * auto-start, battery optimisation or background activity settings. The lists are static and built
 * once at class load through the singleton's component helper; two of them extend another list by
 * putting their own entries first. forDevice normalises manufacturer and model, picks one list
 * through the first matching branch, and returns fresh copies, so callers can change or launch
 * them without touching the shared static intents. Order within a list is kept in the result.
 */
package ir.seltalix.app;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * لینک‌های تنظیمات ویژهٔ هر برند (شروع خودکار / بهینه‌سازی مصرف باتری / مدیریت فعالیت
 * پس‌زمینه). هر برند یک فهرست اولویت‌دار اینتنت دارد که بر پایهٔ manufacturer/model
 * انتخاب می‌شود.
 */
public final class OemSettingsIntents {
    /**
     * Must stay declared above the list fields. Static initialisers run in textual order and each
     * list calls INSTANCE.component, so a later declaration would leave INSTANCE null there and
     * class loading would fail.
     */
    public static final OemSettingsIntents INSTANCE = new OemSettingsIntents();

    private OemSettingsIntents() {}

    /**
     * Explicit intent naming one package and activity class with no action, so it can only resolve
     * to that exact component.
     */
    private Intent component(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    /**
     * Mixes explicit components with an implicit action plus the default category; the action
     * entry can resolve to any activity that declares that action.
     */
    private static final List<Intent> xiaomi = CollectionsKt.listOf(new Intent[]{
        OemSettingsIntents.INSTANCE.component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        new Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
        OemSettingsIntents.INSTANCE.component("com.miui.securitycenter", "com.miui.powercenter.PowerSettings")
    });

    private static final List<Intent> samsung = CollectionsKt.listOf(new Intent[]{
        OemSettingsIntents.INSTANCE.component("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
        OemSettingsIntents.INSTANCE.component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        OemSettingsIntents.INSTANCE.component("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity"),
        OemSettingsIntents.INSTANCE.component("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        OemSettingsIntents.INSTANCE.component("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity")
    });

    private static final List<Intent> huawei = CollectionsKt.listOf(new Intent[]{
        OemSettingsIntents.INSTANCE.component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        OemSettingsIntents.INSTANCE.component("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
        OemSettingsIntents.INSTANCE.component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        OemSettingsIntents.INSTANCE.component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity")
    });

    /**
     * Its own two entries come first, followed by all four entries of the list declared just
     * above, for six in total. That list must be declared earlier, because a static field read
     * before its initialiser runs is still null.
     */
    private static final List<Intent> honor = CollectionsKt.plus(
        CollectionsKt.listOf(new Intent[]{
            OemSettingsIntents.INSTANCE.component("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            OemSettingsIntents.INSTANCE.component("com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity")
        }),
        huawei
    );

    private static final List<Intent> colorOs = CollectionsKt.listOf(new Intent[]{
        OemSettingsIntents.INSTANCE.component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        OemSettingsIntents.INSTANCE.component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        OemSettingsIntents.INSTANCE.component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        OemSettingsIntents.INSTANCE.component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
        OemSettingsIntents.INSTANCE.component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerSaverModeActivity")
    });

    /**
     * One dedicated entry followed by the five entries of the earlier list, six in total; the same
     * declaration-order rule applies.
     */
    private static final List<Intent> oneplus = CollectionsKt.plus(
        CollectionsKt.listOf(OemSettingsIntents.INSTANCE.component("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")),
        colorOs
    );

    private static final List<Intent> vivo = CollectionsKt.listOf(new Intent[]{
        OemSettingsIntents.INSTANCE.component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        OemSettingsIntents.INSTANCE.component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        OemSettingsIntents.INSTANCE.component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        OemSettingsIntents.INSTANCE.component("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity")
    });

    private static final List<Intent> transsion = CollectionsKt.listOf(new Intent[]{
        OemSettingsIntents.INSTANCE.component("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
        OemSettingsIntents.INSTANCE.component("com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootMgrActivity")
    });

    private static final List<Intent> asus = CollectionsKt.listOf(new Intent[]{
        OemSettingsIntents.INSTANCE.component("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
        OemSettingsIntents.INSTANCE.component("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
    });

    /**
     * Uses exact, whole-string equality against either the brand or the model, so a brand with a
     * suffix or a second word does not match a single-word key. Matching the model alone is enough
     * to pick a list.
     */
    private static boolean matchesAny(String brand, String model, String... names) {
        for (String name : names) {
            if (name.equals(brand) || name.equals(model)) return true;
        }
        return false;
    }

    /**
     * Built on each call rather than stored, because it carries the caller's package name as an
     * extra; the label extra is a fixed string.
     */
    private List<Intent> miuiBatterySaver(String pkg) {
        return CollectionsKt.listOf(new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY")
            .putExtra("package_name", pkg).putExtra("package_label", "Seltalix"));
    }

    /**
     * Precondition: manufacturer must not be null, since it is lower-cased directly, while a null
     * model is treated as empty. Branches are tested from top to bottom and the first match wins,
     * so a device whose brand and model hit different branches gets the earlier one. Example: a
     * manufacturer of "  Foo " becomes "foo", matches no key and falls through to an empty list.
     */
    public List<Intent> forDevice(String manufacturer, String model, String packageName) {
        String brand = StringsKt.trim(manufacturer.toLowerCase(Locale.ROOT)).toString();
        // Locale.ROOT keeps lower-casing independent of the device language, so the keys compare
        // the same on every device.
        String mod = StringsKt.trim((model == null ? "" : model).toLowerCase(Locale.ROOT)).toString();
        Iterable<Intent> specific;
        if (matchesAny(brand, mod, "honor")) {
            specific = OemSettingsIntents.honor;
        } else if (matchesAny(brand, mod, "xiaomi", "redmi", "poco", "blackshark")) {
            // The only branch whose result depends on packageName: three static intents plus one
            // battery-saver intent give four results.
            specific = CollectionsKt.plus(OemSettingsIntents.xiaomi, miuiBatterySaver(packageName));
        } else if (matchesAny(brand, mod, "samsung")) {
            specific = OemSettingsIntents.samsung;
        } else if (matchesAny(brand, mod, "huawei")) {
            specific = OemSettingsIntents.huawei;
        } else if (matchesAny(brand, mod, "oneplus")) {
            specific = OemSettingsIntents.oneplus;
        } else if (matchesAny(brand, mod, "oppo", "realme")) {
            specific = OemSettingsIntents.colorOs;
        } else if (matchesAny(brand, mod, "vivo", "iqoo")) {
            specific = OemSettingsIntents.vivo;
        } else if (matchesAny(brand, mod, "tecno", "infinix", "itel") || StringsKt.contains(brand, "transsion", false)) {
            specific = OemSettingsIntents.transsion;
        } else if (matchesAny(brand, mod, "asus")) {
            specific = OemSettingsIntents.asus;
        } else {
            specific = CollectionsKt.emptyList();
        }
        // The size hint only sets initial capacity. Each entry is copied with the Intent copy
        // constructor, so extras or flags added by the caller never change the shared static
        // intents.
        List<Intent> intents = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(specific, 10));
        for (Intent intent : specific) intents.add(new Intent(intent));
        return intents;
    }
}
