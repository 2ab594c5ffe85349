// Stand-in for the framework's ProcessQueueEvent type: a node asks the host to process its queue.
package com.ti.et.education.commproxy.events;

import com.ti.et.education.commproxy.INodeID;

public class ProcessQueueEvent extends NodeRequestEvent {

    public ProcessQueueEvent(INodeID nodeID) {
        super(nodeID);
    }
}
