/*
 * Keeps one ContextLayoutRegistry per Context and links each consumer to its context, all under
 * one lock. The first consumer for an Activity creates a window-layout subscription that feeds the
 * registry's accept method, while other contexts get an empty layout at once. Removing the last
 * consumer of a context drops its registry and releases the subscription through a reflected call.
 * Later consumers for a known context join the existing registry without a new subscription.
 */
package app.windowlayout;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import adapter.WindowBackend;

import reflection.ConsumerHandle;

import backend.WindowLayoutListenerRegistry;

/**
 * Keeps one layout registry per context and forwards window layout updates to its consumers.
 * Activities are subscribed to window layout info; other contexts get an empty layout.
 */
public final class WindowLayoutAdapter implements WindowLayoutListenerRegistry {

    public final WindowLayoutComponent component;
    public final WindowBackend callback;

    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Context to its ContextLayoutRegistry.
     */
    public final LinkedHashMap contextRegistries = new LinkedHashMap();
    /**
     * Consumer to the context it was registered for; removeListener uses this to find the
     * registry.
     */
    public final LinkedHashMap consumerContexts = new LinkedHashMap();
    /**
     * Registry to the subscription handle that releases its Activity subscription; only Activity
     * registries get an entry.
     */
    public final LinkedHashMap consumerTokens = new LinkedHashMap();

    public WindowLayoutAdapter(WindowLayoutComponent windowLayoutComponent, WindowBackend windowLayoutBackendCallback) {
        this.component = windowLayoutComponent;
        this.callback = windowLayoutBackendCallback;
    }

    @Override
    public final void addListener(Context context, Executor executor, Consumer consumer) {

        ReentrantLock registryLock = this.lock;
        registryLock.lock();
        try {
            LinkedHashMap registries = this.contextRegistries;
            // Lookup uses the context's equals and hashCode, so registering the same context again
            // reuses its registry.
            ContextLayoutRegistry registry = (ContextLayoutRegistry) registries.get(context);
            Map contexts = this.consumerContexts;

            // Case 1: existing registry
            if (registry != null) {
                registry.addConsumer(consumer);
                contexts.put(consumer, context);
            } else {
                // Case 2: new registry
                ContextLayoutRegistry def = new ContextLayoutRegistry(context);
                registries.put(context, def);
                contexts.put(consumer, context);
                def.addConsumer(consumer);

                // If the context is an Activity, subscribe to its window layout info
                if (context instanceof Activity) {
                    // The subscription calls the registry's accept(WindowLayoutInfo) for each
                    // layout update of that Activity.
                    ConsumerHandle token = this.callback.createSubscription(
                        this.component,
                        Reflection.getOrCreateKotlinClass(WindowLayoutInfo.class),
                        (Activity)context,
                        new ReferenceAdapter(1, def, ContextLayoutRegistry.class, "accept", "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0)
                    );
                    this.consumerTokens.put(def, token);
                } else {
                    // A non-Activity context gets an empty layout right away and keeps no
                    // subscription.
                    def.accept(new WindowLayoutInfo(CollectionsKt.emptyList()));
                }
            }
        } finally {
            registryLock.unlock();
        }

    }

    @Override
    public final void removeListener(Consumer consumer) {

        ReentrantLock registryLock = this.lock;
        registryLock.lock();

        try {
            LinkedHashMap contexts = this.consumerContexts;
            // A consumer that was never added, or was already removed, finds no context and the
            // call does nothing.
            Context context = (Context)contexts.get(consumer);
            if (context != null) {
                LinkedHashMap registries = this.contextRegistries;
                ContextLayoutRegistry registry = (ContextLayoutRegistry)registries.get(context);
                if (registry != null) {
                    ReentrantLock consumersLock = registry.lock;
                    // The registry's own lock guards its consumer set while the consumer is taken
                    // out.
                    consumersLock.lock();
                    Set consumers = registry.consumers;

                    try {
                        consumers.remove(consumer);
                    } finally {
                        consumersLock.unlock();
                    }

                    contexts.remove(consumer);
                    // When the last consumer leaves, the registry and its subscription handle are
                    // both dropped.
                    if (consumers.isEmpty()) {
                        registries.remove(context);
                        ConsumerHandle subscription = (ConsumerHandle)this.consumerTokens.remove(registry);
                        if (subscription != null) {
                            // The subscription is released through a reflected method call
                            try {
                                // If this call fails, the maps are already updated and the error
                                // is rethrown unchecked; the finally block still releases the
                                // lock.
                                subscription.method.invoke(subscription.receiver, new Object[]{subscription.argument});
                            } catch (ReflectiveOperationException ex) {
                                throw sneakyThrow(ex);
                            }
                        }
                    }
                }
            }
        } finally {
            registryLock.unlock();
        }

    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }
}
