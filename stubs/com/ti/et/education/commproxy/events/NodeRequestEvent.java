// Stand-in for the framework's NodeRequestEvent type: a request that came from a node.
package com.ti.et.education.commproxy.events;

import com.ti.et.education.commproxy.INodeID;

public class NodeRequestEvent {

    private final INodeID nodeID;

    public NodeRequestEvent(INodeID nodeID) {
        this.nodeID = nodeID;
    }

    public INodeID getNodeID() {
        return nodeID;
    }
}
