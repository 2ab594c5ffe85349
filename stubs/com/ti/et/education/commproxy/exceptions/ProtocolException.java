// Stand-in for the framework's ProtocolException type.
package com.ti.et.education.commproxy.exceptions;

public class ProtocolException extends NodeCommException {

    public ProtocolException(String message, int errorCode) {
        super(message, errorCode);
    }
}
