// Stand-in for the framework's DirNotEmptyException type.
package com.ti.et.education.commproxy.exceptions;

public class DirNotEmptyException extends NodeCommException {

    public DirNotEmptyException(String message, int errorCode) {
        super(message, errorCode);
    }
}
