// Stand-in for the framework's NodeCommException type: a failed exchange with a node.
package com.ti.et.education.commproxy.exceptions;

public class NodeCommException extends Exception {

    private final int errorCode;

    public NodeCommException() {
        this(null, -1);
    }

    public NodeCommException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
