// Stand-in for the NavNet library's SyncCallbackListener: asked about what a node sends on its own.
package com.ti.eps.navnet;

public interface SyncCallbackListener {

    int syncCallback(int type, String[] args, int spaceNeeded, OpHandle op, NodeHandle node);
}
