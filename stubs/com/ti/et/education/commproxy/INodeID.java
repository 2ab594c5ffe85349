// Stand-in for the framework's INodeID type: the identity of a node.
package com.ti.et.education.commproxy;

public interface INodeID {

    Object getHandle();

    byte getNodeTypeCode();
}
