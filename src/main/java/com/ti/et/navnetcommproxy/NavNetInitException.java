package com.ti.et.navnetcommproxy;

/**
 * Thrown when NavNetCommProxy cannot be initialized.
 */
public class NavNetInitException extends Exception {

    private final NavNetInitExceptionCause initExceptionCause;

    public NavNetInitException(NavNetInitExceptionCause cause) {
        super(cause.name());
        this.initExceptionCause = cause;
    }

    /**
     * @return why initialization failed
     */
    public NavNetInitExceptionCause getInitExceptionCause() {
        return initExceptionCause;
    }
}
