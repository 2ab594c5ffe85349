// Stand-in for the framework's OutMemoryException type.
package com.ti.et.education.commproxy.exceptions;

public class OutMemoryException extends NodeCommException {

    public OutMemoryException(String message, int errorCode) {
        super(message, errorCode);
    }
}
