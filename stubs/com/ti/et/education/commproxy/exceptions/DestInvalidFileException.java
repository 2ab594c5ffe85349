// Stand-in for the framework's DestInvalidFileException type.
package com.ti.et.education.commproxy.exceptions;

public class DestInvalidFileException extends NodeCommException {

    public DestInvalidFileException(String message, int errorCode) {
        super(message, errorCode);
    }
}
