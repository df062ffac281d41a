// Stand-in for Flutter's method-call result: the native side's answer to a Dart call.
package plugin;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
