// Stand-in for the framework's UnknownException type.
package com.ti.et.education.commproxy.exceptions;

public class UnknownException extends NodeCommException {

    public UnknownException(String message, int errorCode) {
        super(message, errorCode);
    }
}
