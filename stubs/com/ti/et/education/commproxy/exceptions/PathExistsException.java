// Stand-in for the framework's PathExistsException type.
package com.ti.et.education.commproxy.exceptions;

public class PathExistsException extends NodeCommException {

    public PathExistsException(String message, int errorCode) {
        super(message, errorCode);
    }
}
