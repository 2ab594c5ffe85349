// Stand-in for the NavNet library's NodeNotificationListener: told when a node comes (1) or goes (2).
package com.ti.eps.navnet;

public interface NodeNotificationListener {

    void nodeNotificationCallback(NodeHandle node, int event);
}
