package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the type that
 * the game's SMS purchase screen uses.
 */
public interface Message {
}
