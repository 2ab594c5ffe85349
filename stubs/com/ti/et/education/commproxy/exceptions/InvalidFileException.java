// Stand-in for the framework's InvalidFileException type.
package com.ti.et.education.commproxy.exceptions;

public class InvalidFileException extends NodeCommException {

    public InvalidFileException(String message, int errorCode) {
        super(message, errorCode);
    }
}
