// Stand-in for the framework's InvalidConnectionException type.
package com.ti.et.education.commproxy.exceptions;

public class InvalidConnectionException extends NodeCommException {

    public InvalidConnectionException(String message, int errorCode) {
        super(message, errorCode);
    }
}
