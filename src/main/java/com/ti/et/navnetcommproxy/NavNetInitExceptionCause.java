package com.ti.et.navnetcommproxy;

/**
 * Why the NavNet library could not be started.
 */
public enum NavNetInitExceptionCause {
    NAVNET_LIB_NOT_FOUND,
    NAVNET_LIB_UNABLE_TO_START_SERVER,
    NAVNET_LIB_INCOMPATIBLE_VERSION_RUNNING,
    TMP_FOLDER_NOT_ACCESSIBLE
}
