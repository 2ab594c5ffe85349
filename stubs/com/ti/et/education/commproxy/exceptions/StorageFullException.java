// Stand-in for the framework's StorageFullException type.
package com.ti.et.education.commproxy.exceptions;

public class StorageFullException extends NodeCommException {

    public StorageFullException(String message, int errorCode) {
        super(message, errorCode);
    }
}
