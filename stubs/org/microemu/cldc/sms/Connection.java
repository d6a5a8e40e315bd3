package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * SMS billing stand-in. MicroEmulator opens "sms://" addresses through this class. It answers
 * unpaid: every send fails unless a test's own call sets paid. Nothing else sets it.
 */
public class Connection implements ClosedConnection, MessageConnection {

    public static boolean paid = false;

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection conn = new Connection();
        conn.address = name;
        return conn;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("unpaid: " + address);
        }
        System.out.println("paid sms to " + address + ": " + ((Text) msg).payload);
    }

    public void close() {
    }

    private static class Text implements TextMessage {

        String payload;

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
