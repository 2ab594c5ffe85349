// Stand-in for the framework's InvalidPortException type.
package com.ti.et.education.commproxy.exceptions;

public class InvalidPortException extends NodeCommException {

    public InvalidPortException(String message, int errorCode) {
        super(message, errorCode);
    }
}
