package ir.seltalix.app.widgets

import android.view.Gravity
import ir.seltalix.app.R

object VoiceRenderers {

    /**
     * The round icon-button layout that fits the cell, chosen by thresholds
     * on the cell's short side.
     */
    fun roundButtonFor(kit: Kit): Int {
        // The short side decides, so a wide but low cell still gets a button that fits its height.
        // For example, 100 by 70 gives 70, which picks the middle size.
        val s = minOf(kit.w, kit.h)
        return when {
            s >= 84 -> R.layout.w_iconbtn_big
            s >= 68 -> R.layout.w_iconbtn
            else -> R.layout.w_iconbtn_small
        }
    }

    fun voice(kit: Kit) {
        val d = kit.data
        val launch = kit.launch("voiceAdd", "voice")
        if (kit.w < 150) {
            // Narrow cells show the assistant as one centered round button.
            kit.centerBody()
            kit.add(
                kit.center(
                    kit.hbox(
                        kit.button(
                            roundButtonFor(kit),
                            R.drawable.wi_mic,
                            d.s(R.string.w_voice_label),
                            launch,
                            filled = true,
                        ),
                    ),
                ),
            )
        } else {
            // Wider cells get a full button with the mic and the hint label.
            kit.centerBody(Gravity.CENTER_VERTICAL)
            kit.add(
                kit.hbox(
                    kit.button(
                        R.layout.w_btn,
                        R.drawable.wi_mic,
                        d.s(R.string.w_voice_hint),
                        launch,
                        filled = true,
                    ),
                ),
            )
        }
        // The whole cell launches the same action as the button, so a tap beside the button still
        // launches it.
        kit.onTap(launch)
    }
}
