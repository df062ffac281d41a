// Stand-in for Flutter's reply callback on the key-event channel.
package messaging;

public interface BinaryReplyCallback {
    void onKeyEventReply(Object reply);
}
