// Stand-in for the framework's NotSuscribedException type.
package com.ti.et.education.commproxy.exceptions;

public class NotSuscribedException extends NodeCommException {

    public NotSuscribedException(String message, int errorCode) {
        super(message, errorCode);
    }
}
