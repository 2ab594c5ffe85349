// Stand-in for the framework's InvalidStateException type.
package com.ti.et.education.commproxy.exceptions;

public class InvalidStateException extends NodeCommException {

    public InvalidStateException(String message, int errorCode) {
        super(message, errorCode);
    }
}
