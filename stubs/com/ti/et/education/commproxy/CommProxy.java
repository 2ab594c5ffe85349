// Stand-in for the framework's CommProxy type: the base class of every communication proxy.
package com.ti.et.education.commproxy;

import com.ti.et.education.commproxy.events.NodeRequestEvent;
import com.ti.et.education.commproxy.exceptions.FolderStructureNotSupportedException;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a copy-on-write list of connection listeners and leaves every node operation abstract.
 * Each fire method walks the list in list order and makes one listener call per entry. Because the
 * list is copied on write, a listener added or removed during a fire is not seen by that loop, and
 * an exception from a listener stops it. validateListener accepts only a non-null listener not yet
 * listed, but adding one is left to subclasses.
 */
public abstract class CommProxy {

    protected final List<INodeConnectionListener> nodeConnectionListenerList =
            new CopyOnWriteArrayList<INodeConnectionListener>();

    protected final Object notificationThreadLock = new Object();

    protected boolean validateListener(INodeConnectionListener listener) {
        return listener != null && !nodeConnectionListenerList.contains(listener);
    }

    public abstract void addNodeConnectionListener(INodeConnectionListener listener);

    protected void fireNodeConnected(INodeID nodeID) {
        for (INodeConnectionListener listener : nodeConnectionListenerList) {
            listener.nodeConnected(nodeID);
        }
    }

    protected void fireNodeDisconnected(INodeID nodeID) {
        for (INodeConnectionListener listener : nodeConnectionListenerList) {
            listener.nodeDisconnected(nodeID);
        }
    }

    protected void fireNodeRequestEvent(NodeRequestEvent event) {
        for (INodeConnectionListener listener : nodeConnectionListenerList) {
            listener.nodeRequest(event);
        }
    }

    protected void fireResponseChange(INodeID nodeID, String guid, String response) {
        for (INodeConnectionListener listener : nodeConnectionListenerList) {
            listener.responseChange(nodeID, guid, response);
        }
    }

    protected void fireResponseSubmit(INodeID nodeID, String guid, String response) {
        for (INodeConnectionListener listener : nodeConnectionListenerList) {
            listener.responseSubmit(nodeID, guid, response);
        }
    }

    public abstract INodeInfo getNodeInfo(INodeID deviceID)
            throws NodeCommException, NodeNotResponsiveException;

    public abstract void sendFileToNode(INodeID deviceID, String sourceFilePath, String destFilePath)
            throws NodeNotResponsiveException, NodeCommException;

    public abstract void sendFileToNode(INodeID deviceID, String sourceFilePath, String destFilePath,
            IProgressListener progListener) throws NodeNotResponsiveException, NodeCommException;

    public abstract void receiveFileFromNode(INodeID deviceID, String sourceFilePath, String destFilePath)
            throws NodeNotResponsiveException, NodeCommException;

    public abstract void sendQueueEmptyNotification(INodeID deviceID) throws NodeNotResponsiveException;

    public abstract boolean isFile(INodeID deviceID, String path)
            throws NodeNotResponsiveException, NodeCommException;

    public abstract void validateFolderStructureOnNode(INodeID deviceID, String folderPath)
            throws NodeNotResponsiveException, NodeCommException, FolderStructureNotSupportedException;

    public abstract void mkDirs(INodeID deviceID, String path)
            throws NodeNotResponsiveException, NodeCommException;

    public abstract String getRoot(INodeID nodeID);

    public abstract int getMaxPathLength(INodeID nodeID);

    public abstract int getFolderMaxPathLength(INodeID nodeID);

    public abstract void mkDir(INodeID deviceID, String path)
            throws NodeNotResponsiveException, NodeCommException;

    public abstract void rename(INodeID deviceID, String fullPath, String newName, String newName2Use)
            throws NodeNotResponsiveException, NodeCommException;

    public abstract boolean isConnected(INodeID deviceID);

    public abstract void startQuickPoll(INodeID node, boolean resubmit, boolean allowDocAccess, int qpid)
            throws NodeNotResponsiveException;

    public abstract void stopQuickPoll(INodeID node) throws NodeNotResponsiveException;

    public abstract void startMonitoring(INodeID node) throws NodeNotResponsiveException;

    public abstract void stopMonitoring(INodeID node) throws NodeNotResponsiveException;

    public abstract void sendNetworkNameToNode(INodeID nodeID, String networkName)
            throws NodeNotResponsiveException;

    public abstract void clearNetworkNameFromNode(INodeID nodeID) throws NodeNotResponsiveException;
}
