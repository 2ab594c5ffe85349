// Stand-in for the framework's OperationCancelledException type.
package com.ti.et.education.commproxy.exceptions;

public class OperationCancelledException extends NodeCommException {

    public OperationCancelledException(String message, int errorCode) {
        super(message, errorCode);
    }
}
