/*
 * Pins down how NullNavNetCommProxy behaves when the NavNet library is absent. Its static init
 * must throw NavNetInitException with the library-not-found cause. Queries must answer with fixed
 * negative codes, null, zero or false, without throwing. File operations must throw a
 * NodeCommException or a subtype that carries an error code or a fixed message. All tests work
 * through the one instance from getInstance.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import org.junit.Test;

public class NullNavNetCommProxyTest {

    private final NavNetCommProxy proxy = NullNavNetCommProxy.getInstance();
    /**
     * JUnit 4 creates a new test-class instance for each test method, so these fields are rebuilt
     * for every test.
     */
    private final NavNetNodeID node = new NavNetNodeID((byte) 15, new byte[] { 1 });

    @Test
    public void initReportsTheLibraryMissing() {
        try {
            // The null first argument must not stop init from reaching the library check, since
            // only the NAVNET_LIB_NOT_FOUND cause passes. fail() catches the case where nothing is
            // thrown.
            NullNavNetCommProxy.init(null, "Test", 3);
            fail();
        } catch (NavNetInitException e) {
            assertEquals(NavNetInitExceptionCause.NAVNET_LIB_NOT_FOUND, e.getInitExceptionCause());
        }
    }

    @Test
    public void queriesAnswerWithoutTheLibrary() {
        // Service start and stop report failure as negative return codes rather than exceptions:
        // -272 for login, and -2 for both sync calls.
        assertEquals(-272, proxy.startLoginService());
        assertEquals(-2, proxy.startSyncService());
        assertEquals(-2, proxy.stopSyncService());
        // Lookups give null, zero or false, so callers must handle a null node list, handle and
        // root.
        assertNull(proxy.getConnectedNodes());
        assertNull(proxy.getHandle(node));
        assertNull(proxy.getRoot(node));
        assertEquals(0, proxy.getMaxPathLength(node));
        assertFalse(proxy.isConnected(node));
        assertFalse(proxy.isUSBConnection(node));
        assertFalse(NullNavNetCommProxy.isColorNode(node));
        // These void calls must return without throwing, and a second shutdown after the first
        // must not throw either.
        proxy.sendSessionEndMessage(node);
        proxy.shutdown();
        proxy.shutdown();
    }

    @Test
    public void operationsThrowWithoutTheLibrary() throws Exception {
        try {
            proxy.sendFileToNode(node, "a.tns", "/a.tns");
            fail();
        } catch (NodeCommException e) {
            assertEquals(-1, e.getErrorCode());
        }
        try {
            proxy.doesPathExist(node, "/a.tns");
            fail();
        } catch (NodeNotResponsiveException e) {
            // Unlike sendFileToNode, which throws a code of -1 directly, doesPathExist wraps its
            // failure. The NodeNotResponsiveException's cause must be a NodeCommException carrying
            // -2.
            assertEquals(-2, ((NodeCommException) e.getCause()).getErrorCode());
        }
        try {
            proxy.getNodeInfo(node);
            fail();
        } catch (NodeCommException e) {
            // getNodeInfo is checked by its message rather than its code.
            assertEquals("NavNet library is not available", e.getMessage());
        }
    }
}
