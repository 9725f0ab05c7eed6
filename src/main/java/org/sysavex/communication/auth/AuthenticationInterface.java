package org.sysavex.communication.auth;

/**
 * The authentication manager : holds the user credentials and the sessions
 * opened with the servers
 */
public interface AuthenticationInterface {
}
