// Stand-in for the framework's INodeInfo type: what is known of a node.
package com.ti.et.education.commproxy;

public interface INodeInfo {

    String[] getOsExtensions();

    String getFileSeparator();
}
