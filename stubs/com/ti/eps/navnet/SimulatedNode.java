// Stand-in for a handheld on the NavNet library's link: a simulated device whose file store is a folder.
package com.ti.eps.navnet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class SimulatedNode {

    /** The port of the host's message service, where the node sends its answers. */
    public static final int MESSAGE_SERVICE_PORT = 16465;
    public static final int SCREEN_WIDTH = 320;
    public static final int SCREEN_HEIGHT = 240;

    /** What the host wrote to the node on one port. */
    public static class Write {
        public final int port;
        public final byte[] data;

        Write(int port, byte[] data) {
            this.port = port;
            this.data = data;
        }
    }

    private static final AtomicLong NEXT_POINTER = new AtomicLong(0x1000);

    final File folder;
    final int deviceCode;
    final String electronicId;
    final int osMajor;
    final int bitsPerPixel;
    final boolean usb;
    final long freeSpace;
    final NodeHandle handle = new NodeHandle();
    volatile boolean attached;
    volatile byte[] screen;
    volatile String installedOS;
    final List<Write> writes = Collections.synchronizedList(new ArrayList<Write>());
    final List<String> syncNotices = Collections.synchronizedList(new ArrayList<String>());
    private int sessionHandle;
    private int userType;

    /**
     * @param folder the node's file store; a node path "/a/b.tns" is folder/a/b.tns
     * @param electronicId upper-case hex
     * @param bitsPerPixel 4 (grey) or 16 (colour)
     * @param usb true for USB, false for wireless
     * @param freeSpace free space in bytes, checked when an OS is installed
     */
    public SimulatedNode(File folder, int deviceCode, String electronicId, int osMajor,
            int bitsPerPixel, boolean usb, long freeSpace) {
        this.folder = folder;
        this.deviceCode = deviceCode;
        this.electronicId = electronicId;
        this.osMajor = osMajor;
        this.bitsPerPixel = bitsPerPixel;
        this.usb = usb;
        this.freeSpace = freeSpace;
        this.screen = new byte[SCREEN_WIDTH * SCREEN_HEIGHT * bitsPerPixel / 8];
        folder.mkdirs();
        handle.cPtr = NEXT_POINTER.incrementAndGet();
        NavNet.NODES.put(handle, this);
    }

    /** Plugs the node in: NavNet tells the host (event 1). */
    public void attach() {
        attached = true;
        NavNet.notifyHost(handle, 1);
    }

    /** Unplugs the node: NavNet tells the host (event 2). */
    public void detach() {
        attached = false;
        NavNet.notifyHost(handle, 2);
    }

    /**
     * Logs in through the host's login service; a null password resumes with the session handle
     * the node holds.
     *
     * @return the host's answer, 1 when logged in
     */
    public synchronized int login(String user, String password) {
        LoginCallbackListener login = NavNet.loginListener;
        if (!attached || login == null) {
            return -259;
        }
        IntegerBox session = new IntegerBox(sessionHandle);
        IntegerBox type = new IntegerBox(0);
        int result = login.loginCallback(handle, user, password, session, type, new IntegerBox(0));
        if (result == 1) {
            sessionHandle = session.getValue();
            userType = type.getValue();
        }
        return result;
    }

    /**
     * Sends one of the node's files to the host through its sync service: the host is asked
     * first, and the file goes to the host's incoming folder only if it answers 1.
     *
     * @return the host's last answer, or a NavNet error code
     */
    public int sendFile(String nodePath) {
        SyncCallbackListener sync = NavNet.syncListener;
        File incoming = NavNet.incoming;
        File source = new File(folder, nodePath);
        if (!attached || sync == null) {
            return -259;
        }
        if (!source.isFile()) {
            return -264;
        }
        String parent = nodePath.substring(0, Math.max(0, nodePath.lastIndexOf('/')));
        OpHandle op = new OpHandle();
        if (parent.length() > 0) {
            op.progress = NavNet.TOTAL_PROGRESS;
            sync.syncCallback(6, new String[] { parent }, 0, op, handle);
            incoming = new File(incoming, new File(parent).getName());
        }
        op.progress = 0;
        int result = sync.syncCallback(2, new String[] { nodePath }, (int) source.length(), op, handle);
        if (result != 1) {
            return result;
        }
        File received = new File(incoming, source.getName());
        try {
            received.getParentFile().mkdirs();
            Files.copy(source.toPath(), received.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return -279;
        }
        op.progress = NavNet.TOTAL_PROGRESS;
        return sync.syncCallback(2, new String[] { received.getPath() }, (int) source.length(), op, handle);
    }

    /** Sends a message to the host's message service, as one connection. */
    public void sendMessage(byte[] message) {
        ServiceCallbackListener service = NavNet.SERVICES.get(MESSAGE_SERVICE_PORT);
        if (service != null) {
            ConnectionHandle con = new ConnectionHandle();
            con.node = this;
            con.port = MESSAGE_SERVICE_PORT;
            con.incoming = message;
            service.serviceCallback(con, NavNet.CONTEXTS.get(MESSAGE_SERVICE_PORT));
        }
    }

    public void setScreen(byte[] screen) {
        this.screen = screen;
    }

    /** @return what the host wrote to the node, in order */
    public List<Write> getWrites() {
        synchronized (writes) {
            return new ArrayList<Write>(writes);
        }
    }

    /** @return the sync notices the node got, in order */
    public List<String> getSyncNotices() {
        synchronized (syncNotices) {
            return new ArrayList<String>(syncNotices);
        }
    }

    /** @return the file name of the last OS image installed, or null */
    public String getInstalledOS() {
        return installedOS;
    }

    public synchronized int getSessionHandle() {
        return sessionHandle;
    }

    public synchronized int getUserType() {
        return userType;
    }
}
