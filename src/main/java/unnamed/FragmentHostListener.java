/*
 * Tells the host's fragment controller that its state is no longer saved, when given either a
 * Configuration (kind 0) or an Intent (any other kind). The value is only cast and is never read.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;

public final class FragmentHostListener implements ValueConsumer {
    public final int kind;
    public final FragmentActivityHost host;

    public FragmentHostListener(FragmentActivityHost host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void accept(Object object) {
        switch (this.kind) {
            case 0: {
                // A value of the wrong type for this kind throws ClassCastException at the cast.
                Configuration configuration = (Configuration)object;
                this.host.mFragments.noteStateNotSaved();
                return;
            }
            default: {
                Intent intent = (Intent)object;
                this.host.mFragments.noteStateNotSaved();
                return;
            }
        }
    }
}
