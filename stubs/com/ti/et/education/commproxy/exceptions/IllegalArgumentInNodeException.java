// Stand-in for the framework's IllegalArgumentInNodeException type.
package com.ti.et.education.commproxy.exceptions;

public class IllegalArgumentInNodeException extends NodeCommException {

    public IllegalArgumentInNodeException(String message, int errorCode) {
        super(message, errorCode);
    }
}
