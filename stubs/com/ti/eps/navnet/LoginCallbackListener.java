// Stand-in for the NavNet library's LoginCallbackListener: asked when a node logs in.
package com.ti.eps.navnet;

public interface LoginCallbackListener {

    int loginCallback(NodeHandle nodeHandle, String username, String password,
            IntegerBox sessionHandle, IntegerBox userType, IntegerBox actions);
}
