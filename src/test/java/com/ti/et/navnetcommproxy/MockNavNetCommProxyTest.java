/*
 * Exercises the mock proxy's shared instance. A node's files live in a host folder, dummyRoot;
 * sent files are recorded per node; and screen data and device info are simulated. Because every
 * test uses the same instance, the tests clear the history and delete what they make. The
 * root-is-empty check depends on that cleanup.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.Rectangle;
import com.ti.et.education.commproxy.exceptions.NodeCommException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MockNavNetCommProxyTest {

    @Rule
    public TemporaryFolder host = new TemporaryFolder();

    /**
     * The cast gets the mock's own methods, such as the sent-file history and dummyRoot, which the
     * general proxy type lacks.
     */
    private final MockNavNetCommProxy mock = (MockNavNetCommProxy) MockNavNetCommProxy.getInstance();
    /**
     * Device code 14 and electronic id bytes 0x12, 0xAB, which getDeviceInfo reports as 12AB.
     */
    private final NavNetNodeID node = new NavNetNodeID((byte) 14, new byte[] { 0x12, (byte) 0xAB });

    private File hostFile(String name, String text) throws Exception {
        File file = host.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void filesGoToTheDeviceAndBackAndAreRecorded() throws Exception {
        // The history outlives earlier tests on the shared instance, so it is cleared before
        // counting.
        mock.clearSentFileHistory(node);
        File source = hostFile("send.tns", "hello");
        ProgressStatus status = new ProgressStatus();
        mock.sendFile(node, source.getPath(), "/send.tns", status);
        assertEquals(100, status.progressPercentage());

        mock.copyFile(node, "/send.tns", "/copy.tns", new ProgressStatus());
        File back = new File(host.getRoot(), "back.tns");
        mock.getFile(node, "/copy.tns", back.getPath(), new ProgressStatus());
        assertEquals("hello", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
        // The test expects these three entries in this order after a send and a copy. The getFile
        // call adds nothing.
        assertEquals(Arrays.asList(source.getPath(), "/send.tns", "/copy.tns"), mock.getSentFileHistory(node));

        try {
            mock.sendFile(node, new File(host.getRoot(), "missing").getPath(), "/x.tns", new ProgressStatus());
            fail();
        } catch (NodeCommException e) {
            assertEquals("Error.DeviceFileXfer.HostIOFailed", e.getMessage());
        }
        try {
            mock.getFile(node, "/missing.tns", back.getPath(), new ProgressStatus());
            fail();
        } catch (NodeCommException e) {
            assertEquals("Error.DeviceFileNotFound", e.getMessage());
        }
        try {
            mock.copyFile(node, "/send.tns", "/noFolder/copy.tns", new ProgressStatus());
            fail();
        } catch (NodeCommException e) {
            assertEquals("Error.DestinationFileNotFound", e.getMessage());
        }
        // The three failed calls above leave the history unchanged.
        assertEquals(3, mock.getSentFileHistory(node).size());
        // The files are deleted so that later tests, which expect an empty root, still pass.
        mock.delete(node, "/send.tns");
        mock.delete(node, "/copy.tns");
    }

    @Test
    public void foldersAreMadeListedRenamedAndRemoved() throws Exception {
        mock.mkDir(node, "/Class/Unit");
        try {
            mock.mkDir(node, "/Class/Unit");
            fail();
        } catch (NodeCommException e) {
            assertEquals("Error.MakeDirectoryFailed", e.getMessage());
        }
        mock.sendFile(node, hostFile("a.tns", "a").getPath(), "/Class/a.tns", new ProgressStatus());
        // The new name is given bare, not as a path.
        mock.rename(node, "/Class/Unit", "Lesson");

        Vector<FileAttributesProxy> entries = mock.enumDirectory(node, "/Class");
        assertEquals(2, entries.size());
        for (FileAttributesProxy entry : entries) {
            // Only the renamed folder reports isDirectory.
            assertEquals(entry.getName().equals("Lesson"), entry.isDirectory());
            assertTrue(entry.getName().equals("Lesson") || entry.getName().equals("a.tns"));
        }
        // Unlike the real proxy, the mock answers a missing folder with an empty list, not an
        // exception.
        assertTrue(mock.enumDirectory(node, "/missing").isEmpty());

        FileAttributesProxy attributes = mock.getFileAttributes(node, "/Class/Lesson");
        assertTrue(attributes.isDirectory());
        assertEquals("Lesson", attributes.getName());
        try {
            mock.getFileAttributes(node, "/Class/Unit");
            fail();
        } catch (NodeCommException e) {
            // The old name is gone after the rename, so its attributes fail with -264.
            assertEquals(-264, e.getErrorCode());
        }
        try {
            // The folder still holds Lesson, so removing it fails, with the not-found message.
            mock.rmDir(node, "/Class");
            fail();
        } catch (NodeCommException e) {
            assertEquals("Error.DeviceFileNotFound", e.getMessage());
        }
        mock.delete(node, "/Class/a.tns");
        mock.rmDir(node, "/Class/Lesson");
        mock.rmDir(node, "/Class");
        assertTrue(mock.enumDirectory(node, "/").isEmpty());
    }

    @Test
    public void screenDataAndDeviceInfoAreSimulated() throws Exception {
        byte[] data = mock.getDeviceDisplayDataArray(node, 256, new ProgressStatus(), new Rectangle());
        // These three bytes pin the mock's simulated data: it starts at -127, reaches 127 at index
        // 254 and is back at -127 at index 255.
        assertEquals(-127, data[0]);
        assertEquals(127, data[254]);
        assertEquals(-127, data[255]);

        NodeInfo info = new NodeInfo();
        mock.getDeviceInfo(node, info);
        assertEquals("12AB", info.getElectronicId());
        // Battery 100 and RAM 32000 are fixed values the mock reports.
        assertEquals(100, info.getBattery());
        assertEquals(32000, info.getRamAvailable());
        assertTrue(mock.isDeviceStillResponsive(node));
    }

    @Test
    public void aCancelledTransferSetsTheErrorAndCopiesNothing() throws Exception {
        mock.clearSentFileHistory(node);
        ProgressStatus status = new ProgressStatus();
        // The transfer is cancelled before it starts. The status, not an exception, carries the
        // error, and neither a file nor a history entry is left.
        status.cancel();
        mock.sendFile(node, hostFile("c.tns", "c").getPath(), "/c.tns", status);
        assertEquals("Error.OperationCancelled", status.getError());
        assertTrue(status.errorOccured());
        assertFalse(new File(mock.dummyRoot, "c.tns").exists());
        assertArrayEquals(new Object[0], mock.getSentFileHistory(node).toArray());
    }
}
