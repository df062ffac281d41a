// Stand-in for Flutter's method-call handler.
package messaging;

import channel.MethodCall;

import plugin.MethodResult;

public interface MethodCallListener {
    void onMethodCall(MethodCall call, MethodResult result);
}
