// Stand-in for the framework's UnpromptedSendEvent type: a node sent a file on its own.
package com.ti.et.education.commproxy.events;

import com.ti.et.education.commproxy.INodeID;

public class UnpromptedSendEvent extends NodeRequestEvent {

    private final String folder;
    private final String fileName;
    private final String filePath;

    public UnpromptedSendEvent(INodeID nodeID, String folder, String fileName, String filePath) {
        super(nodeID);
        this.folder = folder;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getFolder() {
        return folder;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
