package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.NodeInfo;
import com.ti.et.education.commproxy.INodeInfo;

/**
 * NavNetNodeInfo - the INodeInfo of a node, wrapping NavNet's NodeInfo.
 */
public class NavNetNodeInfo implements INodeInfo {

    /**
     * OS image extensions, as patterns matched against FileUtils.getExtension
     */
    private static final String[] OS_EXTENSIONS = { "\\.tn[oc]", "\\.tc[oc]", "\\.tm[oc]" };

    private final NodeInfo nodeInfo;

    public NavNetNodeInfo(NodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    public NodeInfo.Version getVersion() {
        return nodeInfo.getVersion();
    }

    public String getFileSeparator() {
        return "/";
    }

    public String[] getOsExtensions() {
        return OS_EXTENSIONS.clone();
    }
}
