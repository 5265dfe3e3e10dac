/*
 * Spreads window layout updates from the extension component to many callbacks. Each context gets
 * one MulticastConsumer, registered with the component once, and every callback for that context
 * is attached to it. Two maps, both guarded by one lock, link contexts to consumers and callbacks
 * to contexts, so unregistering needs only the callback. When a context's last callback leaves,
 * its consumer is dropped and unregistered from the component, and a later registration for that
 * context starts a new consumer.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.layout.adapter.extensions.MulticastConsumer;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of {@link WindowBackend} that registers callbacks with the {@link WindowLayoutComponent}
 * extension, sharing one {@link MulticastConsumer} per context.
 */
public final class ExtensionWindowBackend implements WindowBackend {
    public final WindowLayoutComponent windowLayoutComponent;
    public final ReentrantLock lock;

    /**
     * Consumer registered for each context
     */
    public final LinkedHashMap<Context, MulticastConsumer> consumersByContext;
    /**
     * Context each callback was registered with
     */
    public final LinkedHashMap<ListenerCallback, Context> contextsByListener;

    public ExtensionWindowBackend(WindowLayoutComponent windowLayoutComponent) {
        this.windowLayoutComponent = windowLayoutComponent;

        this.lock = new ReentrantLock();
        this.consumersByContext = new LinkedHashMap<>();
        this.contextsByListener = new LinkedHashMap<>();
    }

    @Override
    public final void registerListener(
            Context context,
            LayoutExecutor executor,
            ListenerCallback listener) {
        lock.lock();
        try {
            // A context that already has a consumer reuses it, so the component sees one listener
            // per context however many callbacks are added.
            MulticastConsumer consumer = consumersByContext.get(context);
            if (consumer != null) {
                consumer.addListener(listener);
                contextsByListener.put(listener, context);
            } else {
                MulticastConsumer newConsumer = new MulticastConsumer(context);
                consumersByContext.put(context, newConsumer);
                contextsByListener.put(listener, context);

                newConsumer.addListener(listener);

                // The consumer is mapped and has its callback before it is handed to the
                // component.
                windowLayoutComponent.addWindowLayoutInfoListener(context, newConsumer);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void unregisterListener(ListenerCallback listener) {
        MulticastConsumer consumer;
        lock.lock();
        try {
            Context context = contextsByListener.get(listener);
            // A callback that was never registered, or was already removed, returns here with no
            // change, so a repeated unregister is harmless.
            if (context == null) return;
            consumer = consumersByContext.get(context);
            if (consumer == null) return;
            Set<?> listeners = consumer.listeners;
            ReentrantLock consumerLock = consumer.lock;
            // The listener set belongs to the consumer and is guarded by the consumer's own lock,
            // which is held only for the removal.
            consumerLock.lock();
            try {
                listeners.remove(listener);
            } finally {
                consumerLock.unlock();
            }
            contextsByListener.remove(listener);
            // Once the last callback of this context is gone, the consumer is forgotten and
            // detached from the component.
            if (listeners.isEmpty()) {
                consumersByContext.remove(context);
                windowLayoutComponent.removeWindowLayoutInfoListener(consumer);
            }
        } finally {
            lock.unlock();
        }
    }
}
