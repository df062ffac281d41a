// Stand-in for Flutter's method channel: a named channel on the engine's messenger. getInstance()
// stands in for Flutter's injector, which holds the process's one engine loader.
package channel;

import callbacks.ResultCallback;

import engine.DartMessenger;

import loader.EngineLoader;

import messaging.MethodCallListener;

public final class MethodChannelSender {
    private static final Injector INSTANCE = new Injector();

    public final DartMessenger messenger;
    public final String name;

    public MethodChannelSender(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public static Injector getInstance() {
        return INSTANCE;
    }

    public void setHandler(MethodCallListener handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments, ResultCallback callback) {
        // The call reaches the messenger unencoded; Flutter's channel first encodes it with the
        // channel's codec.
        messenger.send(name, new MethodCall(method, arguments), callback);
    }

    public static final class Injector {
        public final EngineLoader loader = new EngineLoader();
    }
}
