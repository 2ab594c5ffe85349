// Stand-in for the framework's DataSizeExceededException type.
package com.ti.et.education.commproxy.exceptions;

public class DataSizeExceededException extends NodeCommException {

    public DataSizeExceededException(String message, int errorCode) {
        super(message, errorCode);
    }
}
