package com.ti.et.navnetcommproxy;

import java.io.ByteArrayOutputStream;

/**
 * MessageFactory - builds the messages sent to a node's message service: a command byte, then a
 * state byte.
 */
public final class MessageFactory {

    /** Blinks the node, to identify it. State 1 is on, 0 off. */
    public static final byte MSG_BLINK = 0x60;
    /** Sets the node's wireless transfer state. State 0 is start, 1 stop, 2 finished. */
    public static final byte MSG_TRANSFER_STATE = 0x61;

    private MessageFactory() {
    }

    private static ByteArrayOutputStream createMessage(byte command, int state) {
        ByteArrayOutputStream message = new ByteArrayOutputStream(2);
        message.write(command);
        message.write(state);
        return message;
    }

    public static ByteArrayOutputStream createBlinkONMessage() {
        return createMessage(MSG_BLINK, 1);
    }

    public static ByteArrayOutputStream createBlinkOFFMessage() {
        return createMessage(MSG_BLINK, 0);
    }

    public static ByteArrayOutputStream createTransferStartStateMessage() {
        return createMessage(MSG_TRANSFER_STATE, 0);
    }

    public static ByteArrayOutputStream createTransferStopStateMessage() {
        return createMessage(MSG_TRANSFER_STATE, 1);
    }

    public static ByteArrayOutputStream createTransferFinishedStateMessage() {
        return createMessage(MSG_TRANSFER_STATE, 2);
    }
}
