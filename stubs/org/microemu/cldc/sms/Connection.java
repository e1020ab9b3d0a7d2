// Billing stand-in for the premium-SMS service: MicroEmulator's Connector.open loads
// org.microemu.cldc.<scheme>.Connection for "sms://" addresses. No message is ever delivered or
// charged. It answers unpaid: send throws an IOException unless a test's own call has set paid.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    // Only a test sets this; nothing in the game or its start does.
    public static boolean paid = false;

    // Each accepted message as "address payload", so that a test can read what was sent.
    public static Vector sent = new Vector();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        if (!paid) {
            throw new IOException("premium SMS refused: unpaid");
        }
        sent.addElement(text.address + " " + text.payload);
    }

    public void close() {
    }

    static class Text implements TextMessage {

        String address;

        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
