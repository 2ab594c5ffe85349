// Stand-in for the framework's InvalidSessionException type.
package com.ti.et.education.commproxy.exceptions;

public class InvalidSessionException extends NodeCommException {

    public InvalidSessionException(String message, int errorCode) {
        super(message, errorCode);
    }
}
