// Stand-in for Flutter's method-call result as the native side receives it: the Dart side's answer.
package callbacks;

public interface ResultCallback {
    void onSuccess(Object result);

    void onError(String errorCode, String errorMessage, Object errorDetails);

    void onNotImplemented();
}
