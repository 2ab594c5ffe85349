// Stand-in for the framework's INodeConnectionListener type: what the host is told about nodes.
package com.ti.et.education.commproxy;

import com.ti.et.education.commproxy.events.NodeRequestEvent;

public interface INodeConnectionListener {

    void nodeConnected(INodeID nodeID);

    void nodeDisconnected(INodeID nodeID);

    void nodeRequest(NodeRequestEvent event);

    void responseChange(INodeID nodeID, String guid, String response);

    void responseSubmit(INodeID nodeID, String guid, String response);
}
