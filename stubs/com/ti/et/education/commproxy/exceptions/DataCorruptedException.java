// Stand-in for the framework's DataCorruptedException type.
package com.ti.et.education.commproxy.exceptions;

public class DataCorruptedException extends NodeCommException {

    public DataCorruptedException(String message, int errorCode) {
        super(message, errorCode);
    }
}
