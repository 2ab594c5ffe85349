// Stand-in for the framework's MultipleCallsDifferentProcessException type.
package com.ti.et.education.commproxy.exceptions;

/**
 * Passes its message and error code to NodeCommException.
 */
public class MultipleCallsDifferentProcessException extends NodeCommException {

    public MultipleCallsDifferentProcessException(String message, int errorCode) {
        super(message, errorCode);
    }
}
