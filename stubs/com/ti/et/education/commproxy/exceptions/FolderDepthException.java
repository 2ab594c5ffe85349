// Stand-in for the framework's FolderDepthException type.
package com.ti.et.education.commproxy.exceptions;

public class FolderDepthException extends NodeCommException {

    public FolderDepthException(String message, int errorCode) {
        super(message, errorCode);
    }
}
