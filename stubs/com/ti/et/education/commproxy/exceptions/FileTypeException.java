// Stand-in for the framework's FileTypeException type.
package com.ti.et.education.commproxy.exceptions;

public class FileTypeException extends NodeCommException {

    public FileTypeException(String message, int errorCode) {
        super(message, errorCode);
    }
}
