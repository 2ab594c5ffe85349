// Stand-in for the NavNet library's FileAttributes: what a node tells of one of its files.
package com.ti.eps.navnet;

public class FileAttributes {

    private boolean isDirectory;
    private long date;
    private int flags;
    private long size;

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
