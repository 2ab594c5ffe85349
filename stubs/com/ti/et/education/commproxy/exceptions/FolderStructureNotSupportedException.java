// Stand-in for the framework's FolderStructureNotSupportedException type.
package com.ti.et.education.commproxy.exceptions;

public class FolderStructureNotSupportedException extends NodeCommException {

    public FolderStructureNotSupportedException() {
    }
}
