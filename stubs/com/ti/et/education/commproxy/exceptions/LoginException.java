// Stand-in for the framework's LoginException type.
package com.ti.et.education.commproxy.exceptions;

public class LoginException extends NodeCommException {

    public LoginException(String message, int errorCode) {
        super(message, errorCode);
    }
}
