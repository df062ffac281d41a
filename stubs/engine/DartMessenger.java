// Stand-in for the engine's binary messenger. It is the Dart side: a caller (a test or the start
// example) calls methods on named channels, and sees and answers every call the native side sends.
package engine;

import callbacks.ResultCallback;

import channel.MethodCall;

import messaging.MethodCallListener;

import plugin.MethodResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DartMessenger {
    /** The native handler of each channel name. */
    public final Map<String, MethodCallListener> handlers = new HashMap<>();
    /** Every call the native side has sent, oldest first. */
    public final List<Sent> sent = new ArrayList<>();

    public void setHandler(String channel, MethodCallListener handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A Dart-side call; the reply is filled in when the native side answers, now or later. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodCallListener handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public void send(String channel, MethodCall call, ResultCallback callback) {
        // Native calls are only recorded, never delivered; the callback runs only when a caller
        // answers through the matching entry of sent.
        sent.add(new Sent(channel, call, callback));
    }

    /** The calls sent on one channel, oldest first. */
    public List<Sent> sentOn(String channel) {
        List<Sent> calls = new ArrayList<>();
        for (Sent s : sent) {
            if (s.channel.equals(channel)) {
                calls.add(s);
            }
        }
        return calls;
    }

    /** The native side's answer to a Dart-side call. */
    public static final class Reply implements MethodResult {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (errorCode != null) {
                return "error " + errorCode + ": " + errorMessage;
            }
            return notImplemented ? "not implemented" : answered ? String.valueOf(value) : "no reply yet";
        }
    }

    /** A call from the native side; the Dart side answers it through these methods. */
    public static final class Sent {
        public final String channel;
        public final MethodCall call;
        public final ResultCallback callback;

        Sent(String channel, MethodCall call, ResultCallback callback) {
            this.channel = channel;
            this.call = call;
            this.callback = callback;
        }

        public void success(Object result) {
            if (callback != null) {
                callback.onSuccess(result);
            }
        }

        public void error(String code, String message, Object details) {
            if (callback != null) {
                callback.onError(code, message, details);
            }
        }

        public void notImplemented() {
            if (callback != null) {
                callback.onNotImplemented();
            }
        }

        @Override
        public String toString() {
            return call.method + " " + call.arguments;
        }
    }
}
