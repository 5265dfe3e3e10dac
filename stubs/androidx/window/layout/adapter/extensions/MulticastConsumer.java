/* Stand-in for the device's window-extension library (a host these machines lack): one device listener per context, handing each layout to many listeners. */
package androidx.window.layout.adapter.extensions;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import unnamed.ValueConsumer;
import unnamed.WindowLayoutInfo;

/** A listener added late gets the last layout at once. */
public final class MulticastConsumer implements Consumer<WindowLayoutInfo> {
    public final Context context;
    /** Guards the listeners and the last layout. */
    public final ReentrantLock lock = new ReentrantLock();
    /** The last layout received; null until the first. */
    public WindowLayoutInfo lastKnownValue;
    /** The listeners. */
    public final LinkedHashSet<ValueConsumer> listeners = new LinkedHashSet<>();

    public MulticastConsumer(Context context) {
        this.context = context;
    }

    @Override
    public void accept(WindowLayoutInfo info) {
        lock.lock();
        try {
            lastKnownValue = info;
            for (ValueConsumer listener : listeners) listener.accept(info);
        } finally {
            lock.unlock();
        }
    }

    /** Adds a listener. */
    public void addListener(ValueConsumer listener) {
        lock.lock();
        try {
            if (lastKnownValue != null) listener.accept(lastKnownValue);
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }
}
