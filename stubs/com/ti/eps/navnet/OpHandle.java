// Stand-in for the NavNet library's OpHandle: the progress and cancel state of one operation.
package com.ti.eps.navnet;

import java.io.File;

public class OpHandle {

    volatile int progress;
    volatile boolean cancelled;
    /** The entries of a folder being enumerated, and the next one to hand out. */
    File[] entries;
    int next;
}
