/*
 * Checks that WindowLayoutAdapter shares one device subscription among an activity's consumers.
 * The fake Device records what the adapter registers, and the test calls those listeners itself to
 * play layout changes. Runnable::run delivers on the calling thread, so every result is visible as
 * soon as the call returns. A context that is not an activity is answered without touching the
 * device.
 */
package com.mivotix.mivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import adapter.WindowBackend;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import app.windowlayout.WindowLayoutAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

/** The window-layout registry, with a device component that the test plays. */
public class WindowLayoutAdapterTest extends OverlayTestBase {

    /** The device: it keeps the listeners that the registry subscribes. */
    private static final class Device implements WindowLayoutComponent {
        /**
         * Its size is how many device subscriptions the adapter holds at the moment.
         */
        final List<Consumer<WindowLayoutInfo>> listeners = new ArrayList<>();

        @Override
        public void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> consumer) {
            listeners.add(consumer);
        }

        @Override
        public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer) {
            listeners.remove(consumer);
        }
    }

    private final Device device = new Device();
    private final WindowLayoutAdapter adapter = new WindowLayoutAdapter(device, new WindowBackend());

    @Test
    public void anActivitysConsumersShareOneSubscriptionThatEndsWithTheLast() {
        List<WindowLayoutInfo> first = new ArrayList<>();
        List<WindowLayoutInfo> second = new ArrayList<>();
        Consumer<WindowLayoutInfo> a = first::add;
        Consumer<WindowLayoutInfo> b = second::add;
        adapter.addListener(activity, Runnable::run, a);
        WindowLayoutInfo folded = new WindowLayoutInfo(List.of("hinge"));
        // Plays the device reporting a fold through the adapter's only listener.
        device.listeners.get(0).accept(folded);
        assertEquals(List.of(folded), first);

        adapter.addListener(activity, Runnable::run, b);
        // b joined after the fold yet still gets it, because the adapter replays the last layout
        // to a new consumer.
        assertEquals(List.of(folded), second);
        assertEquals(1, device.listeners.size());

        // The subscription lasts while any consumer remains and ends with the last one.
        adapter.removeListener(a);
        assertEquals(1, device.listeners.size());
        adapter.removeListener(b);
        assertTrue(device.listeners.isEmpty());

        // Once the subscription has ended, a new consumer subscribes afresh.
        adapter.addListener(activity, Runnable::run, a);
        assertEquals(1, device.listeners.size());
    }

    @Test
    public void aContextThatIsNotAnActivityGetsOneEmptyLayout() {
        List<WindowLayoutInfo> layouts = new ArrayList<>();
        Consumer<WindowLayoutInfo> consumer = layouts::add;
        // The application context is not an Activity, so the device gets no listener and the
        // consumer gets one empty layout right away.
        adapter.addListener(activity.getApplicationContext(), Runnable::run, consumer);
        assertEquals(1, layouts.size());
        assertTrue(layouts.get(0).displayFeatures.isEmpty());
        assertTrue(device.listeners.isEmpty());
    }
}
