// Stand-in for the framework's DeviceFileException type.
package com.ti.et.education.commproxy.exceptions;

public class DeviceFileException extends NodeCommException {

    public DeviceFileException(String message, int errorCode) {
        super(message, errorCode);
    }
}
