// Stand-in for the framework's DestFileNotFoundException type.
package com.ti.et.education.commproxy.exceptions;

public class DestFileNotFoundException extends NodeCommException {

    public DestFileNotFoundException(String message, int errorCode) {
        super(message, errorCode);
    }
}
