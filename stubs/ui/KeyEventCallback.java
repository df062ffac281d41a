// Stand-in for Flutter's key-event response callback.
package ui;

public interface KeyEventCallback {
    void onKeyEventHandled(boolean handled);
}
