// Stand-in for the NavNet library's NodeInfo: what a node tells of itself.
package com.ti.eps.navnet;

/**
 * Holds a node's details in plain fields; screen and version objects are made once, and fields
 * without setters can only be set within this package.
 */
public class NodeInfo {

    public static class Screen {
        int width;
        int height;
        int bitsPerPixel;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getBitsPerPixel() {
            return bitsPerPixel;
        }
    }

    public static class Version {
        int major;

        public int getMajor() {
            return major;
        }
    }

    int deviceCode;
    private String electronicId;
    private final Screen screen = new Screen();
    private final Version version = new Version();
    private int ram;
    private int ramAvailable;
    private int battery;

    public int getDeviceCode() {
        return deviceCode;
    }

    public String getElectronicId() {
        return electronicId;
    }

    public void setElectronicId(String electronicId) {
        this.electronicId = electronicId;
    }

    public Screen getScreen() {
        return screen;
    }

    public Version getVersion() {
        return version;
    }

    public void setRam(int ram) {
        this.ram = ram;
    }

    public int getRamAvailable() {
        return ramAvailable;
    }

    public void setRamAvailable(int ramAvailable) {
        this.ramAvailable = ramAvailable;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }
}
