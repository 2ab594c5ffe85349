// Stand-in for the framework's BatteryException type.
package com.ti.et.education.commproxy.exceptions;

public class BatteryException extends NodeCommException {

    public BatteryException(String message, int errorCode) {
        super(message, errorCode);
    }
}
