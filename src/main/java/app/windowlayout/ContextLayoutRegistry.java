/*
 * Fans one context's window layout out to many consumers under a single ReentrantLock that both
 * addConsumer and accept take. Because a new consumer gets the replay and is added under that
 * lock, an accept cannot slip in between and be missed or delivered twice. Consumers are called
 * while the lock is held.
 */
package app.windowlayout;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * The consumers of one context's window layout. accept remembers the layout and hands it to every
 * consumer; a consumer added later gets the last layout at once.
 */
public final class ContextLayoutRegistry {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * The LinkedHashSet delivers in registration order and keeps one entry for a consumer added
     * twice, though each add still replays the last layout to it.
     */
    public final Set consumers = new LinkedHashSet();
    public WindowLayoutInfo lastLayout;

    public ContextLayoutRegistry(Context context) {
        this.context = context;
    }

    public void addConsumer(Consumer consumer) {
        lock.lock();
        try {
            // No replay before the first accept, since lastLayout starts null.
            if (lastLayout != null) {
                consumer.accept(lastLayout);
            }
            consumers.add(consumer);
        } finally {
            lock.unlock();
        }
    }

    public void accept(WindowLayoutInfo info) {
        lock.lock();
        try {
            lastLayout = info;
            for (Object consumer : consumers) {
                ((Consumer) consumer).accept(info);
            }
        } finally {
            lock.unlock();
        }
    }
}
