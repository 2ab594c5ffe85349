// Stand-in for the framework's IAuthenticator type: the host application implements it.
package com.ti.et.education.commproxy;

public interface IAuthenticator {

    boolean isSessionActive();

    boolean isNodeInSession(INodeID nodeID);

    boolean validateSession(String user, int sessionHandle, INodeID nodeID);

    boolean authenticate(String user, String password);

    int login(String user, INodeID nodeID);

    boolean isTeacher(String user);
}
