// Stand-in for the framework's IncompleteTransactionException type.
package com.ti.et.education.commproxy.exceptions;

public class IncompleteTransactionException extends NodeCommException {

    public IncompleteTransactionException(String message, int errorCode) {
        super(message, errorCode);
    }
}
