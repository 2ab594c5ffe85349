// Stand-in for the framework's NodeUnresponsibleException type.
package com.ti.et.education.commproxy.exceptions;

public class NodeUnresponsibleException extends NodeCommException {

    public NodeUnresponsibleException(String message, int errorCode) {
        super(message, errorCode);
    }
}
