/*
 * Tests each job of one proxy, created once for the class, against simulated handhelds with fresh
 * electronic ids. Listener callbacks arrive asynchronously, so Recorder turns them into strings
 * and request events on blocking queues. await and nextAnswer read these queues, skipping earlier
 * entries until the expected one or a 10 second limit. Each test attaches nodes, waits for their
 * connected event, calls the proxy and checks the node's folder, writes or the recorded events.
 * @After ends any class session and detaches every node the test attached.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.Rectangle;
import com.ti.eps.navnet.SimulatedNode;
import com.ti.et.education.commproxy.IAuthenticator;
import com.ti.et.education.commproxy.INodeConnectionListener;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.NspireVirtualKeyStroke;
import com.ti.et.education.commproxy.events.NodeRequestEvent;
import com.ti.et.education.commproxy.events.ProcessQueueEvent;
import com.ti.et.education.commproxy.events.UnpromptedSendEvent;
import com.ti.et.education.commproxy.exceptions.DeviceFileException;
import com.ti.et.education.commproxy.exceptions.FolderStructureNotSupportedException;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job of the proxy, with simulated handhelds of the NavNet stand-in. */
public class NavNetCommProxyTest {

    /**
     * Shared by all tests, because init succeeds only once per JVM, as the start test shows.
     */
    private static NavNetCommProxy proxy;
    /**
     * Entries look like "connected 0000000100" or "submit <eid> <guid> <answer>". Entries from
     * earlier tests stay queued, and the readers skip them.
     */
    private static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<String>();
    /**
     * Every Recorder, whatever its own queue, puts requests here.
     */
    private static final BlockingQueue<NodeRequestEvent> REQUESTS = new LinkedBlockingQueue<NodeRequestEvent>();
    /**
     * Each attach takes the next value, so no test's node shares an electronic id with an earlier
     * one, and an old event cannot match a new expectation.
     */
    private static int nextId = 0x100;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<SimulatedNode> attached = new ArrayList<SimulatedNode>();
    /** The node attached last. */
    private SimulatedNode node;
    private INodeID id;
    /**
     * Never attached, so calls with it exercise the unknown-node paths.
     */
    private final NavNetNodeID unknown = new NavNetNodeID((byte) 14, new byte[] { 0 });

    /** Records what the proxy tells its host. */
    static class Recorder implements INodeConnectionListener {
        final BlockingQueue<String> events;

        Recorder(BlockingQueue<String> events) {
            this.events = events;
        }

        public void nodeConnected(INodeID nodeID) {
            events.add("connected " + nodeID);
        }

        public void nodeDisconnected(INodeID nodeID) {
            events.add("disconnected " + nodeID);
        }

        public void nodeRequest(NodeRequestEvent event) {
            REQUESTS.add(event);
        }

        public void responseChange(INodeID nodeID, String guid, String response) {
            events.add("change " + nodeID + " " + guid + " " + response);
        }

        public void responseSubmit(INodeID nodeID, String guid, String response) {
            events.add("submit " + nodeID + " " + guid + " " + response);
        }
    }

    /** Lets in the users "teacher" and "student", with password "pw", and the nodes in session. */
    static class Authenticator implements IAuthenticator {
        /**
         * The sync test sets this to false to make isNodeInSession refuse the node.
         */
        boolean inSession = true;

        public boolean isSessionActive() {
            return true;
        }

        public boolean isNodeInSession(INodeID nodeID) {
            return inSession;
        }

        public boolean validateSession(String user, int sessionHandle, INodeID nodeID) {
            // A handle validates only if it equals what login gives the same user: 41 for teacher,
            // 42 for anyone else.
            return sessionHandle == login(user, nodeID);
        }

        public boolean authenticate(String user, String password) {
            // Any user with password pw is accepted.
            return "pw".equals(password);
        }

        public int login(String user, INodeID nodeID) {
            return isTeacher(user) ? 41 : 42;
        }

        public boolean isTeacher(String user) {
            return "teacher".equals(user);
        }
    }

    @BeforeClass
    public static void init() throws Exception {
        proxy = NavNetCommProxy.init(null, "NavNetCommProxyTest", 3);
        proxy.addNodeConnectionListener(new Recorder(EVENTS));
    }

    @After
    public void detach() {
        // A class session still running would make the next test's startClassSession throw
        // IllegalStateException.
        proxy.endClassSession();
        for (SimulatedNode each : attached) {
            each.detach();
        }
    }

    static void await(BlockingQueue<String> events, String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        String event;
        do {
            // Math.max keeps the timeout at least 1 ms, so after the deadline poll returns null
            // and the assertion fails instead of waiting forever.
            event = events.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("waited for " + expected, event);
        } while (!event.equals(expected));
    }

    /** @return the next answer the listener got, past nodes coming and going */
    private static String nextAnswer() throws InterruptedException {
        String event;
        do {
            event = EVENTS.poll(10, TimeUnit.SECONDS);
            assertNotNull(event);
        } while (event.startsWith("connected") || event.startsWith("disconnected"));
        return event;
    }

    private NodeRequestEvent awaitRequest() throws InterruptedException {
        NodeRequestEvent event = REQUESTS.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    /** Attaches a simulated node and waits until the proxy reports it. */
    private INodeID attach(int deviceCode, int osMajor, int bitsPerPixel, long freeSpace) throws Exception {
        // A 10-digit upper-case hex string, e.g. 0x100 gives 0000000100. Its case matches
        // NavNetNodeID.toString, so it can be compared with reported ids.
        String eid = String.format("%010X", nextId++);
        node = new SimulatedNode(temp.newFolder(eid), deviceCode, eid, osMajor, bitsPerPixel, true, freeSpace);
        attached.add(node);
        node.attach();
        // The node is found by its id text only after its connected event, which makes sure the
        // proxy already lists it.
        await(EVENTS, "connected " + eid);
        for (INodeID connected : proxy.getConnectedNodes()) {
            if (connected.toString().equals(eid)) {
                return connected;
            }
        }
        throw new AssertionError(eid + " is not connected");
    }

    private void attach() throws Exception {
        id = attach(14, 2, 4, 100000);
    }

    private File nodeFile(String path, String text) throws Exception {
        // The node's folder is temp/<eid>, so this writes the file straight onto the simulated
        // node.
        File file = new File(temp.getRoot(), id + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File hostFile(String name, int size) throws Exception {
        File file = new File(temp.getRoot(), name);
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 7);
        Files.write(file.toPath(), data);
        return file;
    }

    private static void assertCode(NodeCommException e, String message, int code) {
        assertEquals(message, e.getMessage());
        assertEquals(code, e.getErrorCode());
    }

    @Test
    public void discoveryReportsNodesComingAndGoing() throws Exception {
        attach();
        // For eid 0000000100, BigInteger("FF0000000100", 16) is positive, so toByteArray gives 7
        // bytes: a 0x00 sign byte, 0xFF, then 00 00 00 01 00. Copying from index 2 keeps the five
        // id bytes, leading zeros included.
        byte[] eid = new BigInteger("FF" + id, 16).toByteArray();
        assertEquals(new NavNetNodeID((byte) 14, Arrays.copyOfRange(eid, 2, eid.length)), id);
        assertTrue(proxy.isConnected(id));
        NodeHandle handle = proxy.getHandle(id);
        assertNotNull(handle);
        assertEquals(handle, id.getHandle());
        // dumpDevices lists each node as its handle's C pointer, a colon and its id.
        assertTrue(proxy.dumpDevices().contains(handle.getCPtr() + ":" + id));

        BlockingQueue<String> late = new LinkedBlockingQueue<String>();
        // A listener added later is told about nodes that are already connected.
        proxy.addNodeConnectionListener(new Recorder(late));
        await(late, "connected " + id);

        node.detach();
        await(EVENTS, "disconnected " + id);
        await(late, "disconnected " + id);
        assertFalse(proxy.isConnected(id));
        assertFalse(proxy.isConnected(null));
        assertNull(proxy.getHandle(id));
        assertFalse(Arrays.asList(proxy.getConnectedNodes()).contains(id));
    }

    @Test
    public void nodeInfoComesFromTheNode() throws Exception {
        attach();
        NavNetNodeInfo info = (NavNetNodeInfo) proxy.getNodeInfo(id);
        assertEquals(id.toString(), info.getNodeInfo().getElectronicId());
        assertEquals(14, info.getNodeInfo().getDeviceCode());
        // After getNodeInfo, the cached lookup returns the very same object.
        assertSame(info, proxy.getNodeInfoCached(id));
        assertEquals(4, proxy.getNodeInfoAPI(id).getScreen().getBitsPerPixel());
        assertEquals("/", proxy.getFileSeparator(id));
        // By the proxy's answer, device code 14 is a greyscale node and 15 a colour node.
        assertFalse(NavNetCommProxy.isColorNode(id));
        assertTrue(NavNetCommProxy.isColorNode(new NavNetNodeID((byte) 15, new byte[] { 1 })));
        assertTrue(proxy.isUSBConnection((NavNetNodeID) id));
        assertArrayEquals(new byte[] { 30, 14, 31, 15, 32, 16, 13 }, proxy.getSupportedNodesTypeCodes());
        try {
            // An unknown node makes isUSBConnection throw, and nothing is cached for it.
            proxy.isUSBConnection(unknown);
            fail();
        } catch (IllegalArgumentException e) {
            assertNull(proxy.getNodeInfoCached(unknown));
        }

        assertTrue(proxy.isDeviceStillResponsive(id));
        node.detach();
        assertFalse(proxy.isDeviceStillResponsive(id));
        assertFalse(proxy.isDeviceStillResponsive(unknown));
    }

    @Test
    public void browsingListsTheNodesFiles() throws Exception {
        attach();
        nodeFile("/Class/a.tns", "a");
        nodeFile("/b.tns", "bb");
        // Children come sorted in this order. A missing folder gives null here, but enumDirectory
        // throws.
        assertArrayEquals(new String[] { "Class", "b.tns" }, proxy.listChildren(id, "/"));
        assertNull(proxy.listChildren(id, "/missing"));

        List<FileAttributesProxy> entries = proxy.enumDirectory(id, "/");
        assertEquals("Class", entries.get(0).getName());
        assertTrue(entries.get(0).isDirectory());
        assertEquals("b.tns", entries.get(1).getName());
        assertEquals(2, entries.get(1).getSize());
        assertEquals(2, proxy.getFileAttributes(id, "/b.tns").getSize());

        assertTrue(proxy.doesPathExist(id, "/Class/a.tns"));
        assertFalse(proxy.doesPathExist(id, "/Class/b.tns"));
        assertTrue(proxy.isFolder(id, "/Class"));
        assertTrue(proxy.isFile(id, "/b.tns"));
        // isFolderPath answers 1 for a folder, 2 for a file and -264 when nothing is there.
        assertEquals(1, proxy.isFolderPath(id, "/Class"));
        assertEquals(2, proxy.isFolderPath(id, "/b.tns"));
        assertEquals(-264, proxy.isFolderPath(id, "/missing"));
        try {
            proxy.enumDirectory(id, "/missing");
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.Protocol", -273);
        }
        try {
            proxy.getFileAttributes(id, "/missing");
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.DeviceFileNotFound", -264);
        }
        try {
            // An unknown node fails with NodeNotResponsiveException rather than an empty result.
            proxy.listChildren(unknown, "/");
            fail();
        } catch (NodeNotResponsiveException e) {
            assertFalse(proxy.isConnected(unknown));
        }
    }

    @Test
    public void foldersAndFilesAreMadeRenamedAndDeleted() throws Exception {
        attach();
        proxy.mkDir(id, "/A");
        try {
            proxy.mkDir(id, "/A");
            fail();
        } catch (DeviceFileException e) {
            // Making a folder that already exists fails with code -279.
            assertCode(e, "Error.DeviceFileXfer.Send.BadPath", -279);
        }
        // mkDirs makes each missing level; the trailing slash is accepted.
        proxy.mkDirs(id, "/B/C/");
        assertTrue(proxy.isFolder(id, "/B/C"));
        try {
            proxy.rmDir(id, "/B");
            // A folder that still holds C cannot be removed.
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.GenericCommFailure", -1);
        }
        proxy.rename(id, "/A", "A", "Z");
        assertTrue(proxy.isFolder(id, "/Z"));
        try {
            // Renaming onto an existing folder fails.
            proxy.rename(id, "/Z", "/B", "/B");
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.RenameAlreadyExists", -279);
        }
        nodeFile("/Z/f.tns", "f");
        proxy.deleteFileFromNode(id, "/Z/f.tns");
        // An empty folder can be deleted like a file. Deleting it again fails with -5, not the
        // -264 that other missing paths give.
        proxy.deleteFileFromNode(id, "/Z");
        assertFalse(proxy.doesPathExist(id, "/Z"));
        try {
            proxy.deleteFileFromNode(id, "/Z");
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.DeviceFileNotFound", -5);
        }

        nodeFile("/Developer Unit/keep.tns", "k");
        nodeFile("/B/C/D/g.tns", "g");
        nodeFile("/h.tns", "h");
        // Everything is removed except the Developer Unit folder, which keeps its contents; nested
        // folders such as B/C/D go too.
        proxy.deleteAllFilesFromNode(id);
        assertArrayEquals(new String[] { "Developer Unit" }, proxy.listChildren(id, "/"));
        assertArrayEquals(new String[] { "keep.tns" }, proxy.listChildren(id, "/Developer Unit"));

        // A node with OS major 1 accepts one folder level, but mkDirs on a nested path throws and
        // makes nothing.
        INodeID oldNode = attach(14, 1, 4, 1000);
        proxy.mkDirs(oldNode, "/One");
        assertTrue(proxy.isFolder(oldNode, "/One"));
        try {
            proxy.mkDirs(oldNode, "/One/Two");
            fail();
        } catch (FolderStructureNotSupportedException e) {
            assertFalse(proxy.doesPathExist(oldNode, "/One/Two"));
        }
    }

    @Test
    public void filesTravelBothWays() throws Exception {
        attach();
        // A 256 KiB file, large enough that the transfer is checked through to 100 percent and the
        // size on the node.
        File big = hostFile("big.tns", 256 * 1024);
        proxy.sendFileToNode(id, hostFile("small.tns", 10).getPath(), "/small.tns");
        ProgressStatus status = new ProgressStatus();
        proxy.sendFileToNode(id, big.getPath(), "/big.tns", status);
        assertEquals(100, status.progressPercentage());
        assertEquals(big.length(), proxy.getFileAttributes(id, "/big.tns").getSize());
        try {
            proxy.sendFileToNode(id, big.getPath(), "/missing/big.tns");
            fail();
        } catch (DeviceFileException e) {
            // A missing destination folder fails with -276.
            assertCode(e, "Error.DeviceFileXfer.Send.BadPath", -276);
        }
        try {
            proxy.sendFileToNode(unknown, big.getPath(), "/big.tns");
            fail();
        } catch (NodeNotResponsiveException e) {
            assertFalse(proxy.isConnected(unknown));
        }

        File back = new File(temp.getRoot(), "back.tns");
        proxy.receiveFileFromNode(id, "/small.tns", back.getPath());
        assertEquals(10, back.length());
        try {
            proxy.receiveFileFromNode(id, "/missing.tns", back.getPath());
            fail();
        } catch (DeviceFileException e) {
            assertEquals(-264, e.getErrorCode());
        }

        // These lower-level calls take a ProgressStatus; the copy made on the node comes back byte
        // for byte.
        proxy.sendFile(id, big.getPath(), "/sent.tns", new ProgressStatus());
        status = new ProgressStatus();
        proxy.copyFile(id, "/sent.tns", "/copied.tns", status);
        assertEquals(100, status.progressPercentage());
        File got = new File(temp.getRoot(), "got.tns");
        proxy.getFile(id, "/copied.tns", got.getPath(), new ProgressStatus());
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(got.toPath()));
        try {
            proxy.copyFile(id, "/missing.tns", "/copied2.tns", status);
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.DeviceFileNotFound", -264);
        }
        try {
            proxy.getFile(id, "/missing.tns", got.getPath(), status);
            fail();
        } catch (NodeCommException e) {
            // getFile reports a missing file as Get.BadPath, while copyFile reports
            // DeviceFileNotFound, both with -264.
            assertCode(e, "Error.DeviceFileXfer.Get.BadPath", -264);
        }
    }

    @Test
    public void osAndDictionaryAreInstalled() throws Exception {
        // 4000 bytes free, so the 7000 and 4100 byte images below do not fit.
        id = attach(14, 2, 4, 4000);
        proxy.installOS(id, hostFile("os.tno", 1000).getPath(), new ProgressStatus());
        // The node records the name of the last image it installed.
        assertEquals("os.tno", node.getInstalledOS());
        proxy.installDictionary(id, hostFile("dict.tco", 2000).getPath(), new ProgressStatus());
        assertEquals("dict.tco", node.getInstalledOS());
        // A .tco sent as an ordinary file is installed, not stored: afterwards there is no
        // /os2.tco.
        proxy.sendFileToNode(id, hostFile("os2.tco", 3000).getPath(), "/os2.tco");
        assertEquals("os2.tco", node.getInstalledOS());
        assertFalse(proxy.doesPathExist(id, "/os2.tco"));

        ProgressStatus status = new ProgressStatus();
        try {
            proxy.installOS(id, hostFile("huge.tno", 4000 + 3000).getPath(), status);
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.DeviceInstallOS.DiskFull", -1);
            // The status keeps its own error detail, 2 for this full-disk OS failure and 1 for the
            // dictionary one below.
            assertEquals(2, status.getErrorDetail());
        }
        try {
            proxy.installDictionary(id, hostFile("big.tco", 4000 + 100).getPath(), status);
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.DeviceInstallDictionary.DiskFull", -1);
            assertEquals(1, status.getErrorDetail());
        }
        try {
            proxy.installOS(id, new File(temp.getRoot(), "missing.tno").getPath(), status);
            fail();
        } catch (NodeCommException e) {
            assertCode(e, "Error.DeviceFileNotFound", -264);
        }
    }

    @Test
    public void screensAreCapturedInGreyAndColour() throws Exception {
        attach();
        // At 4 bits per pixel a 320x240 screen is 38400 bytes, two pixels per byte.
        byte[] grey = new byte[320 * 240 / 2];
        grey[0] = (byte) 0xA7;
        node.setScreen(grey);
        BufferedImage image = (BufferedImage) proxy.getScreen(id, true);
        // High nibble first, each scaled by 16: 0xA7 gives 0xA0 for pixel 0 and 0x70 for pixel 1.
        assertEquals(0xA0, image.getRaster().getSample(0, 0, 0));
        assertEquals(0x70, image.getRaster().getSample(1, 0, 0));
        // Asking for 2 bytes returns the raw first two bytes of the screen.
        assertArrayEquals(new byte[] { (byte) 0xA7, 0 },
                proxy.getDeviceDisplayDataArray(id, 2, new ProgressStatus(), new Rectangle()));

        INodeID colourID = attach(15, 2, 16, 1000);
        SimulatedNode colour = node;
        byte[] rgb = new byte[320 * 240 * 2];
        rgb[0] = 0x1F;
        rgb[1] = (byte) 0xF8;
        colour.setScreen(rgb);
        image = (BufferedImage) proxy.getScreen(colourID, false);
        // The two bytes are read low byte first as 0xF81F. In RGB565 that is full red, no green
        // and full blue, which the image converts to magenta, 0xFF00FF.
        assertEquals(0xF81F, image.getRaster().getDataBuffer().getElem(0));
        assertEquals(0xFF00FF, image.getRGB(0, 0) & 0xFFFFFF);
        try {
            proxy.getDeviceDisplayDataArray(unknown, 2, new ProgressStatus(), new Rectangle());
            fail();
        } catch (NodeNotResponsiveException e) {
            assertFalse(proxy.isConnected(unknown));
        }
    }

    @Test
    public void nodesLogInToAClassSession() throws Exception {
        attach();
        Authenticator auth = new Authenticator();
        proxy.startClassSession(auth);
        try {
            // A second start throws, and the first session's login service keeps running.
            proxy.startClassSession(auth);
            fail();
        } catch (IllegalStateException e) {
            assertEquals(1, proxy.startLoginService());
        }
        assertEquals(1, node.login("teacher", "pw"));
        assertEquals(41, node.getSessionHandle());
        // Teacher logins get user type 1, student logins 2, each with the handle its login gave.
        assertEquals(1, node.getUserType());
        assertEquals(1, node.login("student", "pw"));
        assertEquals(42, node.getSessionHandle());
        assertEquals(2, node.getUserType());
        // A student gets in with no password, but a teacher without one, or anyone with a wrong
        // one, gets -272.
        assertEquals(1, node.login("student", null));
        assertEquals(-272, node.login("teacher", null));
        assertEquals(-272, node.login("student", "wrong"));

        proxy.endClassSession();
        // After the session ends, a login gets -5; once the service stops, it gets -259.
        assertEquals(-5, node.login("student", "pw"));
        assertEquals(1, proxy.stopLoginService());
        assertEquals(-259, node.login("student", "pw"));
    }

    @Test
    public void nodesSendFilesThroughTheSyncService() throws Exception {
        attach();
        nodeFile("/Class/hw.tns", "homework");
        Authenticator auth = new Authenticator();
        // The codes go in steps: -259 with no sync service, -5 with no session, -272 when the node
        // is not in session, and 1 once it is.
        assertEquals(-259, node.sendFile("/Class/hw.tns"));
        assertEquals(1, proxy.startSyncService());
        assertEquals(-5, node.sendFile("/Class/hw.tns"));
        proxy.startClassSession(auth);
        auth.inSession = false;
        assertEquals(-272, node.sendFile("/Class/hw.tns"));
        auth.inSession = true;
        assertEquals(1, node.sendFile("/Class/hw.tns"));

        UnpromptedSendEvent sent = (UnpromptedSendEvent) awaitRequest();
        assertEquals(id, sent.getNodeID());
        assertEquals("hw.tns", sent.getFileName());
        // The event names the file, a folder named after the node's folder, and a host copy at
        // getFilePath. No copy is left in that folder.
        assertEquals("Class", new File(sent.getFolder()).getName());
        assertEquals("homework", new String(Files.readAllBytes(new File(sent.getFilePath()).toPath()),
                StandardCharsets.UTF_8));
        assertFalse(new File(sent.getFolder(), "hw.tns").exists());

        // One call reaches the listener as a ProcessQueueEvent; the other reaches the node as a
        // QUEUE_EMPTY notice.
        proxy.sendPendingQueuedItemsNotification(id);
        NodeRequestEvent queue = awaitRequest();
        assertTrue(queue instanceof ProcessQueueEvent);
        assertEquals(id, queue.getNodeID());
        proxy.sendQueueEmptyNotification(id);
        assertEquals(Arrays.asList("QUEUE_EMPTY"), node.getSyncNotices());

        // Stopping the service refuses sends, and starting it again accepts them.
        assertEquals(1, proxy.stopSyncService());
        assertEquals(-259, node.sendFile("/Class/hw.tns"));
        assertEquals(1, proxy.startSyncService());
        assertEquals(1, node.sendFile("/Class/hw.tns"));
        assertTrue(awaitRequest() instanceof UnpromptedSendEvent);
    }

    interface Command {
        void send() throws Exception;
    }

    /** Sends a command and waits until the node holds it. */
    private void assertSends(int port, Command command, int... expected) throws Exception {
        int before = node.getWrites().size();
        command.send();
        long deadline = System.currentTimeMillis() + 10000;
        while (node.getWrites().size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        List<SimulatedNode.Write> writes = node.getWrites();
        assertEquals(before + 1, writes.size());
        byte[] bytes = new byte[expected.length];
        for (int i = 0; i < expected.length; i++) {
            bytes[i] = (byte) expected[i];
        }
        assertArrayEquals(bytes, writes.get(before).data);
        assertEquals(port, writes.get(before).port);
    }

    @Test
    public void commandsReachTheNode() throws Exception {
        attach();
        final INodeID to = id;
        // Message-service commands go to port 16465; key strokes go to 16450.
        assertSends(16465, new Command() { public void send() throws Exception { proxy.identifyNode(to, true); } }, 0x60, 1);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.identifyNode(to, false); } }, 0x60, 0);
        assertSends(16465, new Command() { public void send() { proxy.sendSessionEndMessage(to); } }, 50);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.updateTransferState(to, 0); } }, 0x61, 0);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.updateTransferState(to, 1); } }, 0x61, 1);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.updateTransferState(to, 2); } }, 0x61, 2);
        // The poll id 0x01020304 travels low byte first as 4, 3, 2, 1.
        assertSends(16465, new Command() { public void send() throws Exception { proxy.startQuickPoll(to, true, false, 0x01020304); } },
                0x35, 0, 1, 4, 4, 3, 2, 1, 0);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.stopQuickPoll(to); } }, 0x34);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.startMonitoring(to); } }, 0x50);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.stopMonitoring(to); } }, 0x51);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.pauseNodes(to); } }, 0x37);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.resumeNodes(to); } }, 0x39);
        // After 0xF2 and 0, the name follows as two bytes per character, high byte first, so A is
        // 0, 0x41.
        assertSends(16465, new Command() { public void send() throws Exception { proxy.sendNetworkNameToNode(to, "AB"); } },
                0xF2, 0, 0, 0x41, 0, 0x42);
        assertSends(16465, new Command() { public void send() throws Exception { proxy.clearNetworkNameFromNode(to); } }, 0xF2, 1);
        try {
            proxy.updateTransferState(to, 3);
            fail();
        } catch (IllegalArgumentException e) {
            // The 14 commands above are all the writes; state 3 is refused before anything is
            // sent.
            assertEquals(14, node.getWrites().size());
        }
        try {
            proxy.identifyNode(unknown, true);
            fail();
        } catch (NodeNotResponsiveException e) {
            assertFalse(proxy.isConnected(unknown));
        }
    }

    @Test
    public void answersFromNodesReachTheListener() throws Exception {
        attach();
        proxy.startMessageService();
        // Command 66, then 16 GUID bytes, then the answer text. The listener gets the GUID as 32
        // lower-case hex digits, so 15 and 30 become 0f1e.
        byte[] change = new byte[17 + 2];
        change[0] = 66;
        for (int i = 1; i < 17; i++) {
            change[i] = (byte) (i * 15);
        }
        change[17] = '4';
        change[18] = '2';
        node.sendMessage(change);
        assertEquals("change " + id + " 0f1e2d3c4b5a69788796a5b4c3d2e1f0 42", nextAnswer());

        String guid = "0123456789ABCDEF0123456789ABCDEF";
        // Command 54 with status byte 0 is reported as a change. The GUID is sent as text and
        // passed on as given.
        byte[] poll = ((char) 54 + "\0\0\0" + guid + "x=3").getBytes(StandardCharsets.UTF_8);
        node.sendMessage(poll);
        assertEquals("change " + id + " " + guid + " x=3", nextAnswer());
        poll[1] = 1;
        node.sendMessage(poll);
        assertEquals("submit " + id + " " + guid + " x=3", nextAnswer());

        // This node is never attached. The next answer comes from the attached node's message,
        // which shows the stranger's poll answer was dropped.
        SimulatedNode stranger = new SimulatedNode(temp.newFolder("stranger"), 14, "FFFF", 2, 4, true, 0);
        stranger.sendMessage(poll);
        node.sendMessage(change);
        assertEquals("change " + id + " 0f1e2d3c4b5a69788796a5b4c3d2e1f0 42", nextAnswer());
    }

    @Test
    public void keyStrokesGoToTheTEService() throws Exception {
        attach();
        // The stroke takes two writes, both already made when this call returns: the command
        // constant, then a 26-byte event.
        proxy.sendEventToNode(id, new NspireVirtualKeyStroke(3, new byte[] { 10, 20, 30 }));
        List<SimulatedNode.Write> writes = node.getWrites();
        assertEquals(2, writes.size());
        assertEquals(16450, writes.get(0).port);
        assertArrayEquals(NspireVirtualKeyStroke.VIRTUAL_KEY_STROKE_EVENT_COMMAND, writes.get(0).data);
        // The expected event: 3 at offset 4, 2 at offset 5, the stroke's bytes 10, 20 and 30 at
        // offsets 6, 8 and 24, and zeros elsewhere.
        byte[] keyEvent = new byte[26];
        keyEvent[4] = 3;
        keyEvent[5] = 2;
        keyEvent[6] = 10;
        keyEvent[8] = 20;
        keyEvent[24] = 30;
        assertArrayEquals(keyEvent, writes.get(1).data);
        assertEquals(16450, writes.get(1).port);
        try {
            proxy.sendEventToNode(unknown, new NspireVirtualKeyStroke(3, new byte[] { 10, 20, 30 }));
            fail();
        } catch (NodeNotResponsiveException e) {
            // The unknown node is refused before anything is written.
            assertEquals(2, node.getWrites().size());
        }
    }
}
