package com.ti.et.navnetcommproxy;

import com.ti.et.education.commproxy.INodeID;

import java.util.Arrays;

/**
 * NavNetNodeID - identifies a node by its device code and electronic id.
 */
public class NavNetNodeID implements INodeID {

    private final byte deviceCode;
    private final byte[] electronicId;

    public NavNetNodeID(byte deviceCode, byte[] electronicId) {
        this.deviceCode = deviceCode;
        this.electronicId = electronicId.clone();
    }

    /**
     * @return the node's NodeHandle, as the proxy knows it
     */
    public Object getHandle() {
        return NavNetCommProxy.getInstance().getHandle(this);
    }

    public byte getNodeTypeCode() {
        return deviceCode;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NavNetNodeID)) {
            return false;
        }
        NavNetNodeID otherID = (NavNetNodeID) other;
        return (deviceCode == otherID.deviceCode) && Arrays.equals(electronicId, otherID.electronicId);
    }

    @Override
    public int hashCode() {
        return (31 * deviceCode) + Arrays.hashCode(electronicId);
    }

    /**
     * @return the electronic id as upper-case hex
     */
    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : electronicId) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
