// Stand-in for the NavNet library's NodeHandle: names a node by its native pointer.
package com.ti.eps.navnet;

public class NodeHandle {

    long cPtr;

    public long getCPtr() {
        return cPtr;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NodeHandle) && ((NodeHandle) other).cPtr == cPtr;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(cPtr).hashCode();
    }
}
