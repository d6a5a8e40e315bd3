package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the member that
 * the game's SMS purchase screen calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String text);
}
