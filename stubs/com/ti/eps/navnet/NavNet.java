// Stand-in for the NavNet library: it drives SimulatedNode handhelds, folders on this machine.
package com.ti.eps.navnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class NavNet {

    static final int TOTAL_PROGRESS = 10000;
    /** A transfer moves this many bytes, then waits for the simulated link. */
    private static final int CHUNK_SIZE = 4096;
    private static final int CHUNK_DELAY_MS = 2;

    static final Map<NodeHandle, SimulatedNode> NODES =
            Collections.synchronizedMap(new HashMap<NodeHandle, SimulatedNode>());
    static final Map<Integer, ServiceCallbackListener> SERVICES =
            Collections.synchronizedMap(new HashMap<Integer, ServiceCallbackListener>());
    static final Map<Integer, Context> CONTEXTS = Collections.synchronizedMap(new HashMap<Integer, Context>());

    static volatile NodeNotificationListener notifyListener;
    static volatile LoginCallbackListener loginListener;
    static volatile SyncCallbackListener syncListener;
    static volatile File incoming;

    private NavNet() {
    }

    public static int init(String initOptions) {
        return 1;
    }

    public static int shutdown() {
        notifyListener = null;
        loginListener = null;
        syncListener = null;
        incoming = null;
        SERVICES.clear();
        CONTEXTS.clear();
        return 1;
    }

    public static int registerNotifyCallback(NodeNotificationListener listener) {
        notifyListener = listener;
        return 1;
    }

    static void notifyHost(NodeHandle node, int event) {
        NodeNotificationListener listener = notifyListener;
        if (listener != null) {
            listener.nodeNotificationCallback(node, event);
        }
    }

    public static int loginServiceStart(LoginCallbackListener listener) {
        loginListener = listener;
        return 1;
    }

    public static int loginServiceStop() {
        loginListener = null;
        return 1;
    }

    public static int syncServiceStart(int flags, String incomingFolder, String emptyOutgoingFolder,
            SyncCallbackListener listener) {
        incoming = new File(incomingFolder);
        syncListener = listener;
        return 1;
    }

    public static int syncServiceStop() {
        syncListener = null;
        incoming = null;
        return 1;
    }

    public static int startService(int port, Context context, ServiceCallbackListener listener) {
        CONTEXTS.put(port, context);
        SERVICES.put(port, listener);
        return 1;
    }

    public static OpHandle createOperationHandle() {
        return new OpHandle();
    }

    public static int destroyOperationHandle(OpHandle op) {
        return 1;
    }

    public static int getOperationProgress(OpHandle op, IntegerBox progress) {
        progress.setValue(op.progress);
        return 1;
    }

    public static int setOperationProgress(OpHandle op, int progress) {
        op.progress = progress;
        return 1;
    }

    public static int cancelOperation(OpHandle op) {
        op.cancelled = true;
        return 1;
    }

    /** Ends an operation, whatever its result: its progress goes to the maximum. */
    private static int end(OpHandle op, int result) {
        op.progress = TOTAL_PROGRESS;
        return result;
    }

    /** @return the node if it is attached, else null */
    private static SimulatedNode attached(NodeHandle node) {
        SimulatedNode simulated = NODES.get(node);
        return (simulated != null && simulated.attached) ? simulated : null;
    }

    /** @return the node of a connection if it is attached, else null */
    private static SimulatedNode attached(ConnectionHandle con) {
        SimulatedNode simulated = con.node;
        return (simulated != null && simulated.attached) ? simulated : null;
    }

    public static int connect(NodeHandle node, int port, ConnectionHandle con) {
        con.node = NODES.get(node);
        con.port = port;
        return (attached(con) != null) ? 1 : -259;
    }

    public static int disconnect(ConnectionHandle con) {
        con.node = null;
        return 1;
    }

    /** Copies a file in chunks at the simulated link's pace, until done or cancelled. */
    private static int transfer(File from, File to, OpHandle op) {
        boolean cancelled = false;
        long total = Math.max(1, from.length());
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] chunk = new byte[CHUNK_SIZE];
            long done = 0;
            int count;
            while (!(cancelled = op.cancelled) && (count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
                done += count;
                op.progress = (int) (done * (TOTAL_PROGRESS - 1) / total);
                Thread.sleep(CHUNK_DELAY_MS);
            }
        } catch (IOException | InterruptedException e) {
            return end(op, -279);
        }
        if (cancelled) {
            to.delete();
            return end(op, -266);
        }
        return end(op, 1);
    }

    /** Host file to node. */
    public static int putFile(ConnectionHandle con, OpHandle op, String hostPath, String nodePath) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File from = new File(hostPath);
        File to = new File(node.folder, nodePath);
        if (!from.isFile() || !from.canRead()) {
            return end(op, -277);
        }
        if (!to.getParentFile().isDirectory()) {
            return end(op, -276);
        }
        return transfer(from, to, op);
    }

    /** Node file to host. */
    public static int getFile(ConnectionHandle con, OpHandle op, String nodePath, String hostPath) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File from = new File(node.folder, nodePath);
        if (!from.isFile()) {
            return end(op, -264);
        }
        return transfer(from, new File(hostPath), op);
    }

    public static int copyFile(ConnectionHandle con, OpHandle op, String nodePath, String newNodePath) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File from = new File(node.folder, nodePath);
        File to = new File(node.folder, newNodePath);
        if (!from.isFile()) {
            return end(op, -264);
        }
        if (!to.getParentFile().isDirectory()) {
            return end(op, -275);
        }
        return transfer(from, to, op);
    }

    public static int getFileAttributes(ConnectionHandle con, OpHandle op, String nodePath,
            FileAttributes attributes) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File file = new File(node.folder, nodePath);
        if (!file.exists()) {
            return end(op, -264);
        }
        describe(file, attributes);
        return end(op, 1);
    }

    private static void describe(File file, FileAttributes attributes) {
        attributes.setIsDirectory(file.isDirectory());
        attributes.setDate(file.lastModified() / 1000);
        attributes.setFlags(0);
        attributes.setSize(file.isDirectory() ? 0 : file.length());
    }

    public static int mkDir(ConnectionHandle con, OpHandle op, String nodePath) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File dir = new File(node.folder, nodePath);
        if (dir.exists()) {
            return end(op, -279);
        }
        return end(op, dir.mkdirs() ? 1 : -277);
    }

    public static int rmDir(ConnectionHandle con, OpHandle op, String nodePath) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File dir = new File(node.folder, nodePath);
        if (!dir.isDirectory()) {
            return end(op, -264);
        }
        if (dir.list().length > 0) {
            return end(op, -280);
        }
        return end(op, dir.delete() ? 1 : -277);
    }

    /**
     * @param newPath a full node path, or a bare name kept in the same folder
     */
    public static int rename(ConnectionHandle con, OpHandle op, String nodePath, String newPath) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File from = new File(node.folder, nodePath);
        File to = (newPath.indexOf('/') >= 0) ? new File(node.folder, newPath)
                : new File(from.getParentFile(), newPath);
        if (!from.exists()) {
            return end(op, -276);
        }
        if (to.exists()) {
            return end(op, -279);
        }
        return end(op, from.renameTo(to) ? 1 : -276);
    }

    public static int deleteFile(ConnectionHandle con, OpHandle op, String nodePath) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File file = new File(node.folder, nodePath);
        if (!file.exists()) {
            return end(op, -264);
        }
        if (file.isDirectory()) {
            return end(op, -270);
        }
        return end(op, file.delete() ? 1 : -277);
    }

    public static int dirEnumInit(ConnectionHandle con, OpHandle op, String nodePath) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        File[] entries = new File(node.folder, nodePath).listFiles();
        if (entries == null) {
            return end(op, -264);
        }
        Arrays.sort(entries);
        op.entries = entries;
        op.next = 0;
        return 1;
    }

    /**
     * Hands out the next entry: its UTF-8 name and a NUL in the buffer, and its attributes.
     *
     * @return 1, or -274 after the last entry
     */
    public static int dirEnumNext(OpHandle op, byte[] name, int nameLength, FileAttributes attributes) {
        if (op.entries == null || op.next >= op.entries.length) {
            return -274;
        }
        File entry = op.entries[op.next++];
        byte[] bytes = entry.getName().getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, nameLength - 1);
        System.arraycopy(bytes, 0, name, 0, length);
        name[length] = 0;
        describe(entry, attributes);
        return 1;
    }

    public static int dirEnumDone(OpHandle op) {
        op.entries = null;
        return end(op, 1);
    }

    /**
     * @param deficit set to the missing bytes when the image is larger than the free space
     */
    public static int installOS(NodeHandle node, OpHandle op, String imagePath, IntegerBox deficit) {
        SimulatedNode simulated = attached(node);
        if (simulated == null) {
            return end(op, -259);
        }
        File image = new File(imagePath);
        if (!image.isFile()) {
            return end(op, -264);
        }
        if (image.length() > simulated.freeSpace) {
            deficit.setValue((int) (image.length() - simulated.freeSpace));
            return end(op, -1);
        }
        simulated.installedOS = image.getName();
        return end(op, 1);
    }

    public static int getNodeScreen(NodeHandle node, OpHandle op, byte[] data, IntegerBox length,
            Rectangle rectangle) {
        SimulatedNode simulated = attached(node);
        if (simulated == null) {
            return end(op, -259);
        }
        byte[] screen = simulated.screen;
        int count = Math.min(screen.length, data.length);
        System.arraycopy(screen, 0, data, 0, count);
        length.setValue(count);
        return end(op, 1);
    }

    public static int write(ConnectionHandle con, byte[] data, int length) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return -259;
        }
        node.writes.add(new SimulatedNode.Write(con.port, Arrays.copyOf(data, length)));
        return 1;
    }

    public static int read(ConnectionHandle con, long timeout, byte[] data, IntegerBox length) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return -259;
        }
        if (con.incoming == null) {
            length.setValue(0);
            return -258;
        }
        int count = Math.min(con.incoming.length, Math.min(data.length, length.getValue()));
        System.arraycopy(con.incoming, 0, data, 0, count);
        length.setValue(count);
        return 1;
    }

    public static int getNodeHandle(ConnectionHandle con, NodeHandle node) {
        SimulatedNode simulated = attached(con);
        if (simulated == null) {
            return -259;
        }
        node.cPtr = simulated.handle.cPtr;
        return 1;
    }

    /** The node answers by asking the host to process its queue (sync callback type 9). */
    public static int syncForce(NodeHandle node, OpHandle op) {
        SimulatedNode simulated = attached(node);
        SyncCallbackListener sync = syncListener;
        if (simulated == null) {
            return end(op, -259);
        }
        if (sync != null) {
            OpHandle nodeOp = new OpHandle();
            nodeOp.progress = TOTAL_PROGRESS;
            sync.syncCallback(9, new String[0], 0, nodeOp, simulated.handle);
        }
        return end(op, 1);
    }

    public static int syncQueueEmpty(ConnectionHandle con, OpHandle op) {
        SimulatedNode node = attached(con);
        if (node == null) {
            return end(op, -259);
        }
        node.syncNotices.add("QUEUE_EMPTY");
        return end(op, 1);
    }

    /** @return 1 for USB, 2 for wireless */
    public static int getCurrentTransport(NodeHandle node) {
        SimulatedNode simulated = attached(node);
        if (simulated == null) {
            return -259;
        }
        return simulated.usb ? 1 : 2;
    }

    public static int getNodeInfo(NodeHandle node, OpHandle op, NodeInfo info) {
        SimulatedNode simulated = attached(node);
        if (simulated == null) {
            return end(op, -259);
        }
        info.deviceCode = simulated.deviceCode;
        info.setElectronicId(simulated.electronicId);
        info.getScreen().width = SimulatedNode.SCREEN_WIDTH;
        info.getScreen().height = SimulatedNode.SCREEN_HEIGHT;
        info.getScreen().bitsPerPixel = simulated.bitsPerPixel;
        info.getVersion().major = simulated.osMajor;
        return end(op, 1);
    }
}
