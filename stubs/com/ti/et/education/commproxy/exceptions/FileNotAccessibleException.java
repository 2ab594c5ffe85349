// Stand-in for the framework's FileNotAccessibleException type.
package com.ti.et.education.commproxy.exceptions;

public class FileNotAccessibleException extends NodeCommException {

    public FileNotAccessibleException(String message, int errorCode) {
        super(message, errorCode);
    }
}
