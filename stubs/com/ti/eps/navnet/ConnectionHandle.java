// Stand-in for the NavNet library's ConnectionHandle: a connection to one port of a simulated node.
package com.ti.eps.navnet;

public class ConnectionHandle {

    SimulatedNode node;
    int port;
    /** What the node sent on this connection, for read. */
    byte[] incoming;
}
