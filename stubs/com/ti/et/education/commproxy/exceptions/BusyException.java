// Stand-in for the framework's BusyException type.
package com.ti.et.education.commproxy.exceptions;

public class BusyException extends NodeCommException {

    public BusyException(String message, int errorCode) {
        super(message, errorCode);
    }
}
