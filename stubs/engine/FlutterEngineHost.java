// Stand-in for the Flutter engine, a host that can't run here: it keeps the Dart side's messenger,
// the entrypoint that runs, the initial-route channel and the lifecycle state.
package engine;

import android.content.Context;

import channel.MethodChannelSender;

import entry.DartEntrypoint;

import io.flutter.plugin.platform.PlatformViewsController;

import java.util.List;

public final class FlutterEngineHost {
    public final Executor executor = new Executor(new DartMessenger());
    public final RouteChannel routeChannel = new RouteChannel(new MethodChannelSender(executor.messenger, "flutter/navigation"));
    public final Lifecycle lifecycle = new Lifecycle();
    public boolean destroyed;

    /**
     * Every argument is ignored here; Flutter's engine uses them, and with registerPlugins true it
     * registers the app's generated plugins.
     */
    public FlutterEngineHost(Context context, String[] dartArgs, PlatformViewsController platformViews, boolean registerPlugins, boolean waitForRestorationData) {
    }

    /** Destroys the engine: the Dart side stops answering its channels. */
    public void destroy() {
        destroyed = true;
        executor.messenger.handlers.clear();
    }

    public static final class Executor {
        public final DartMessenger messenger;
        /** The entrypoint that runs, null until one is executed. */
        public DartEntrypoint entrypoint;

        Executor(DartMessenger messenger) {
            this.messenger = messenger;
        }

        public void executeEntrypoint(DartEntrypoint entrypoint, List arguments) {
            // Records the entrypoint only; the arguments are dropped and no Dart code runs.
            this.entrypoint = entrypoint;
        }
    }

    public static final class RouteChannel {
        public final MethodChannelSender channel;

        RouteChannel(MethodChannelSender channel) {
            this.channel = channel;
        }
    }

    public static final class Lifecycle {
        private static final String[] STATES = {"detached", "inactive", "resumed", "paused"};
        public String state = "detached";

        /** Moves the app to the state of that index; 2 is resumed. */
        public void update(int index, String previous) {
            state = STATES[index];
        }
    }
}
