// Stand-in for the framework's InvalidNodeHandleException type.
package com.ti.et.education.commproxy.exceptions;

public class InvalidNodeHandleException extends NodeCommException {

    public InvalidNodeHandleException(String message, int errorCode) {
        super(message, errorCode);
    }
}
