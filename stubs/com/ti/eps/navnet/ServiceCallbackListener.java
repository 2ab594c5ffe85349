// Stand-in for the NavNet library's ServiceCallbackListener: called for each connection a node opens.
package com.ti.eps.navnet;

public interface ServiceCallbackListener {

    void serviceCallback(ConnectionHandle connectionHandle, Context context);
}
