// Stand-in for the framework's DestFileNotAccessibleException type.
package com.ti.et.education.commproxy.exceptions;

public class DestFileNotAccessibleException extends NodeCommException {

    public DestFileNotAccessibleException(String message, int errorCode) {
        super(message, errorCode);
    }
}
