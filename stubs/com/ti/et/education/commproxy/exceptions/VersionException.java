// Stand-in for the framework's VersionException type.
package com.ti.et.education.commproxy.exceptions;

public class VersionException extends NodeCommException {

    public VersionException(String message, int errorCode) {
        super(message, errorCode);
    }
}
