// Stand-in for the framework's MultipleCallsException type.
package com.ti.et.education.commproxy.exceptions;

public class MultipleCallsException extends NodeCommException {

    public MultipleCallsException(String message, int errorCode) {
        super(message, errorCode);
    }
}
