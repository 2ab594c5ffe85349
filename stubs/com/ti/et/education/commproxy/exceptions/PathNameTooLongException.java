// Stand-in for the framework's PathNameTooLongException type.
package com.ti.et.education.commproxy.exceptions;

public class PathNameTooLongException extends NodeCommException {

    public PathNameTooLongException(String message, int errorCode) {
        super(message, errorCode);
    }
}
