// Stand-in for the framework's NspireVirtualKeyStroke type: a key press to generate on a node.
package com.ti.et.education.commproxy;

public class NspireVirtualKeyStroke implements IEvent {

    public static final byte[] VIRTUAL_KEY_STROKE_EVENT_COMMAND = { 0x01, 0x4B };

    private final int eventType;
    private final byte[] keyCode;

    /**
     * @param keyCode the three key-code bytes
     */
    public NspireVirtualKeyStroke(int eventType, byte[] keyCode) {
        this.eventType = eventType;
        this.keyCode = keyCode;
    }

    public int getEventType() {
        return eventType;
    }

    public byte[] getKeyCode() {
        return keyCode;
    }
}
