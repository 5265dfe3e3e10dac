package ir.seltalix.app.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Receives the AlarmManager alarm that SoundAlarms.armNext sets: takes the due entries, starts the
 * sound for them and arms the next alarm. Boot and app updates clear the OS alarm, so any other
 * broadcast only re-arms.
 */
class SoundAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == SoundAlarms.ACTION_FIRE) {
            // Entries due together ring once: the latest of them, in storage order.
            val entry = SoundAlarms.takeDue(context).lastOrNull()
            if (entry != null) {
                val start = SoundAlarmService.intent(context, entry)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(start)
                } else {
                    context.startService(start)
                }
            }
        }
        SoundAlarms.armNext(context)
    }
}
