/*
 * Drives a proxy session end to end against one simulated handheld. It starts NavNetCommProxy, or
 * the null proxy if NavNet fails, and registers a listener whose callbacks open three latches. It
 * then starts a class session with a fixed authenticator and the login, sync and message services,
 * and attaches the handheld. Once the node is reported, it reads node info, sends the file and
 * brings it back, and saves a painted screen as a PNG. Last, it runs a quick poll that the
 * handheld answers, then detaches and shuts down.
 */
import com.ti.eps.navnet.SimulatedNode;
import com.ti.et.education.commproxy.IAuthenticator;
import com.ti.et.education.commproxy.INodeConnectionListener;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.events.NodeRequestEvent;
import com.ti.et.navnetcommproxy.NavNetCommProxy;
import com.ti.et.navnetcommproxy.NavNetInitException;
import com.ti.et.navnetcommproxy.NavNetNodeID;
import com.ti.et.navnetcommproxy.NavNetNodeInfo;
import com.ti.et.navnetcommproxy.NullNavNetCommProxy;
import com.ti.et.navnetcommproxy.ProgressStatus;

import java.awt.image.RenderedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Does a host application's part with the proxy: listens to it, starts a class session and its
 * services, and works with one handheld. The handheld is the NavNet stand-in's SimulatedNode.
 *
 * Run: mvn -B -q compile && java -cp target/classes examples/NavNetExample.java FILE
 */
public class NavNetExample {

    public static void main(String[] args) throws Exception {
        // Exits with status 2 before any NavNet work unless there is exactly one argument and it
        // names a readable regular file.
        if (args.length != 1 || !new File(args[0]).isFile() || !new File(args[0]).canRead()) {
            System.err.println("Give one readable file to send to the handheld: NavNetExample FILE");
            System.exit(2);
        }
        File file = new File(args[0]);
        // A fresh temporary folder is passed to init and also holds the handheld's folder, the
        // copy brought back and screen.png.
        File work = Files.createTempDirectory("NavNetExample").toFile();

        NavNetCommProxy proxy;
        try {
            proxy = NavNetCommProxy.init(work, "Example", 3);
        } catch (NavNetInitException e) {
            System.out.println("NavNet could not start (" + e.getInitExceptionCause() + "): no handhelds");
            // On failure the run goes on with the null proxy's shared instance, so every later
            // call still has a target.
            proxy = NullNavNetCommProxy.getInstance();
        }

        // Each latch opens on its first matching callback. Main waits on them with timeouts, so a
        // callback that never comes cannot hang the run.
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch answered = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        proxy.addNodeConnectionListener(new INodeConnectionListener() {
            public void nodeConnected(INodeID nodeID) {
                System.out.println("node connected: " + nodeID);
                connected.countDown();
            }

            public void nodeDisconnected(INodeID nodeID) {
                System.out.println("node disconnected: " + nodeID);
                disconnected.countDown();
            }

            public void nodeRequest(NodeRequestEvent event) {
                System.out.println("node request: " + event.getClass().getSimpleName() + " from " + event.getNodeID());
            }

            public void responseChange(INodeID nodeID, String guid, String response) {
                System.out.println("answer changed by " + nodeID + ": " + response);
            }

            public void responseSubmit(INodeID nodeID, String guid, String response) {
                System.out.println("answer submitted by " + nodeID + " to poll " + guid + ": " + response);
                answered.countDown();
            }
        });

        // Only user student with password secret is accepted, and nobody is a teacher. login
        // always hands out handle 1, which is exactly the handle validateSession accepts.
        proxy.startClassSession(new IAuthenticator() {
            public boolean isSessionActive() {
                return true;
            }

            public boolean isNodeInSession(INodeID nodeID) {
                return true;
            }

            public boolean validateSession(String user, int sessionHandle, INodeID nodeID) {
                return sessionHandle == 1;
            }

            public boolean authenticate(String user, String password) {
                return "student".equals(user) && "secret".equals(password);
            }

            public int login(String user, INodeID nodeID) {
                return 1;
            }

            public boolean isTeacher(String user) {
                return false;
            }
        });
        // The tests expect 1 from these calls when a service starts.
        System.out.println("login service: " + proxy.startLoginService());
        System.out.println("sync service: " + proxy.startSyncService());
        proxy.startMessageService();

        // The arguments are the handheld's folder, device code 31, electronic id 1A2B3C4D5E, OS
        // major 3, 16 bits per pixel, true, and 64 MiB free; 16 bits per pixel suits the RGB565
        // screen painted below.
        SimulatedNode handheld = new SimulatedNode(new File(work, "handheld"), 31, "1A2B3C4D5E", 3, 16, true,
                64L * 1024 * 1024);
        handheld.attach();
        // The node is reported through nodeConnected, so main waits up to 10 seconds and exits
        // with status 1 if that never happens.
        if (!connected.await(10, TimeUnit.SECONDS)) {
            System.err.println("The handheld was not reported connected");
            System.exit(1);
        }
        // Only one node is attached, so the first connected node is the handheld.
        INodeID node = proxy.getConnectedNodes()[0];
        System.out.println("student login: " + handheld.login("student", "secret"));

        // getNodeInfo returns the interface type; the cast reaches NavNet's NodeInfo for the id,
        // device code, version and screen.
        NavNetNodeInfo info = (NavNetNodeInfo) proxy.getNodeInfo(node);
        System.out.println("node info: electronic id " + info.getNodeInfo().getElectronicId()
                + ", device code " + info.getNodeInfo().getDeviceCode()
                + ", OS " + info.getVersion().getMajor()
                + ", screen " + info.getNodeInfo().getScreen().getWidth() + "x" + info.getNodeInfo().getScreen().getHeight()
                + " at " + info.getNodeInfo().getScreen().getBitsPerPixel() + " bits"
                + ", colour " + NavNetCommProxy.isColorNode(node)
                + ", USB " + proxy.isUSBConnection((NavNetNodeID) node));

        ProgressStatus status = new ProgressStatus();
        // The file goes to the handheld's root under its own name, where the listing and the
        // receive below find it.
        proxy.sendFileToNode(node, file.getPath(), "/" + file.getName(), status);
        System.out.println("sent " + file + ": " + status.progressPercentage() + "%");
        System.out.println("root of the node: " + Arrays.toString(proxy.listChildren(node, "/")));

        File back = new File(work, "back-" + file.getName());
        proxy.receiveFileFromNode(node, "/" + file.getName(), back.getPath());
        // Both files are read whole; equal bytes show the round trip kept the content.
        System.out.println("brought back to " + back + ": "
                + (Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(back.toPath()))
                        ? "same bytes" : "DIFFERENT bytes"));

        // The handheld shows red growing to the right and green growing downwards (RGB565, low byte first)
        byte[] screen = new byte[320 * 240 * 2];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Red fills the top 5 bits from x scaled to 0..31, and green fills the middle 6
                // bits from y scaled to 0..63. For example, x=160 and y=120 give red 16 and green
                // 32, so the pixel is 0x8400, stored as 0x00 then 0x84.
                int pixel = ((x * 32 / 320) << 11) | ((y * 64 / 240) << 5);
                screen[2 * (y * 320 + x)] = (byte) pixel;
                screen[2 * (y * 320 + x) + 1] = (byte) (pixel >> 8);
            }
        }
        handheld.setScreen(screen);
        File png = new File(work, "screen.png");
        // getScreen returns an Object, so it is cast before ImageIO writes it; the tests pass the
        // same false for a colour node.
        ImageIO.write((RenderedImage) proxy.getScreen(node, false), "png", png);
        System.out.println("screen saved to " + png);

        // Poll number 7; the GUID in the answer below ends in that 7.
        proxy.startQuickPoll(node, false, true, 7);
        System.out.println("quick poll started; the handheld holds " + handheld.getWrites().size() + " message(s)");
        // Quick poll command 54 and status 1 (submitted; 0 is still working), two unused header
        // bytes, then the poll's 32-character GUID and the answer text.
        byte[] answer = ((char) 54 + "\1\0\0" + "00000000000000000000000000000007" + "x=3")
                .getBytes(StandardCharsets.UTF_8);
        handheld.sendMessage(answer);
        // This wait, like the disconnect wait below, ends after 10 seconds and the run goes on
        // either way.
        answered.await(10, TimeUnit.SECONDS);

        handheld.detach();
        disconnected.await(10, TimeUnit.SECONDS);
        proxy.shutdown();
        System.out.println("shut down");
    }
}
