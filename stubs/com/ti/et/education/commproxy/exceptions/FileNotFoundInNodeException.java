// Stand-in for the framework's FileNotFoundInNodeException type.
package com.ti.et.education.commproxy.exceptions;

public class FileNotFoundInNodeException extends NodeCommException {

    public FileNotFoundInNodeException(String message, int errorCode) {
        super(message, errorCode);
    }
}
