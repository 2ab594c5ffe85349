// Stand-in for the framework's NotSupportedException type.
package com.ti.et.education.commproxy.exceptions;

public class NotSupportedException extends NodeCommException {

    public NotSupportedException(String message, int errorCode) {
        super(message, errorCode);
    }
}
