// Stand-in for the framework's IProgressListener type.
package com.ti.et.education.commproxy;

public interface IProgressListener {

    /**
     * @return false to ask that the operation be cancelled
     */
    boolean progressUpdate(int current, int total);
}
