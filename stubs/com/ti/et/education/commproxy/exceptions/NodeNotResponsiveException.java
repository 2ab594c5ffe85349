// Stand-in for the framework's NodeNotResponsiveException type: the node does not answer.
package com.ti.et.education.commproxy.exceptions;

public class NodeNotResponsiveException extends Exception {

    public NodeNotResponsiveException() {
    }

    public NodeNotResponsiveException(Throwable cause) {
        super(cause);
    }
}
