/*
 * Checks the proxy's lifetime. The first init creates the StartTestIncomming and StartTestEmptyDir
 * folders in java.io.tmpdir, and a second init throws while keeping the first instance. shutdown
 * stops the login service, so logins get -259. A second shutdown leaves alone a listener that was
 * registered directly with NavNet.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.eps.navnet.IntegerBox;
import com.ti.eps.navnet.LoginCallbackListener;
import com.ti.eps.navnet.NavNet;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.SimulatedNode;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs in a JVM of its own (see the pom): it shuts the proxy down. */
public class NavNetCommProxyStartTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void initMakesItsFoldersOnceAndShutdownRunsOnce() throws Exception {
        NavNetCommProxy proxy = NavNetCommProxy.init(temp.getRoot(), "StartTest", 3);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        assertTrue(new File(tmp, "StartTestIncomming").isDirectory());
        assertTrue(new File(tmp, "StartTestEmptyDir").isDirectory());
        try {
            NavNetCommProxy.init(temp.getRoot(), "StartTest", 3);
            fail();
        } catch (IllegalStateException e) {
            assertSame(proxy, NavNetCommProxy.getInstance());
        }

        SimulatedNode node = new SimulatedNode(temp.newFolder("node"), 14, "0A0B", 2, 4, true, 1000);
        node.attach();
        assertEquals(1, proxy.startLoginService());
        // -5 is the code the tests get when the login service runs but no class session is active.
        assertEquals(-5, node.login("teacher", "pw"));

        proxy.shutdown();
        assertEquals(-259, node.login("teacher", "pw"));

        // This listener is registered with NavNet itself, not through the proxy, so the proxy's
        // later shutdown leaves it in place and logins get its 7.
        NavNet.loginServiceStart(new LoginCallbackListener() {
            public int loginCallback(NodeHandle nodeHandle, String username, String password,
                    IntegerBox sessionHandle, IntegerBox userType, IntegerBox actions) {
                return 7;
            }
        });
        proxy.shutdown();
        assertEquals(7, node.login("teacher", "pw"));
    }
}
