package ir.seltalix.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the resource entry names of the bundled notification sounds and the status icon.
 */
public final class NotificationResources {
    public static final NotificationResources INSTANCE = new NotificationResources();

    /**
     * The order here is the order of the names returned by rawSoundNames.
     */
    private static final int[] rawSounds = {
        R.raw.chime, R.raw.soft_bell, R.raw.bright_ping, R.raw.marimba, R.raw.harp, R.raw.drop,
        R.raw.glass, R.raw.pop, R.raw.success, R.raw.notify_classic,
        R.raw.alarm_digital, R.raw.alarm_classic_bell, R.raw.alarm_rising,
        R.raw.alarm_gentle_wake, R.raw.alarm_urgent,
    };

    private NotificationResources() {}

    /**
     * Returns one entry name per bundled sound, such as "chime", in array order, not the numeric
     * resource ids.
     */
    public List<String> rawSoundNames(Context context) {
        List<String> result = new ArrayList<>(rawSounds.length);
        for (int resource : rawSounds) {
            result.add(context.getResources().getResourceEntryName(resource));
        }
        return result;
    }

    /**
     * Entry name only, such as "ic_stat_seltalix", not the drawable id.
     */
    public String statusIconName(Context context) {
        return context.getResources().getResourceEntryName(R.drawable.ic_stat_seltalix);
    }
}
