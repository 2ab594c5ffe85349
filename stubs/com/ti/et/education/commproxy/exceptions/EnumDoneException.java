// Stand-in for the framework's EnumDoneException type.
package com.ti.et.education.commproxy.exceptions;

public class EnumDoneException extends NodeCommException {

    public EnumDoneException(String message, int errorCode) {
        super(message, errorCode);
    }
}
