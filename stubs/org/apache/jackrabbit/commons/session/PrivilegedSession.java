package org.apache.jackrabbit.commons.session;

/**
 * Stand-in for the session type of the content repository this server was written for, which is
 * not to be had. A session that may alter access control while in privileged mode.
 */
public interface PrivilegedSession {

    /**
     * Enters privileged mode, in which protected access-control properties may be written.
     */
    void enterPrivileged();

    /**
     * Leaves privileged mode.
     */
    void leavePrivileged();
}
