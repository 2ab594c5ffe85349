// Stand-in for the framework's IllegalCharInNameException type.
package com.ti.et.education.commproxy.exceptions;

public class IllegalCharInNameException extends NodeCommException {

    public IllegalCharInNameException(String message, int errorCode) {
        super(message, errorCode);
    }
}
