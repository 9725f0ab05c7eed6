package org.sysavex.sdp.naming;

import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exceptions.MalformedIbiurlException;

/**
 * This interface represents the general API to be used to interact with naming
 * resolver
 */
public interface NamingManager {

    /**
     * Specifies a login and password for a login and password authentication
     * 
     * @param login
     *            the login
     * @param pwd
     *            the password
     */
    public void setAuthenticationLoginPassword(String login, String pwd);

    /**
     * Change the current naming server to the new one
     * 
     * @param repository
     *            the new naming repository's address
     * @return true if the new repository's address is a valid one and it can be
     *         contacted
     */
    public boolean setRemoteRepository(String repository);

    /**
     * Forces an update of the resolv information from the naming server and
     * returns this new information
     * 
     * @param ibi
     *            to be resolved
     * @param scope
     *            the scope of the resolution
     * @return the resolv information
     * @throws MalformedIbiurlException
     *             raised when ibi is not valid
     */
    public ResolvInfo forceUpdate(String ibi, int scope)
	    throws MalformedIbiurlException;

    /**
     * Registers new IBIURL to destination address resolution.
     * 
     * @param ibi
     *            = the IBIURL to destination address resolution
     * @param address
     *            destination address
     * @param port
     *            the SDP server service port
     * @param udpPort the UDP repeater service socket number
     * @param repository
     *            the SDP server service address
     * @param timeout
     *            the number of second before removing the mapping from the
     *            nameserver
     * @return true if the mapping is successful registered
     * @throws MalformedIbiurlException
     *             if the IBIURL has invalid format
     * @throws InvalidParameterException
     *             if one of the parameter has invalid format
     */
    public boolean registerDestinationSingle(IBIURL ibi, Vector address,
	    int port, int udpPort, String repository, int timeout)
	    throws MalformedIbiurlException, InvalidParameterException;

    /**
     * Registers new IBIURL to destination address resolution in the nameserver
     * for an infinite time. This mapping will not be removed from the nameserver
     * until a deletion request is performed
     * 
     * @param ibi
     *            = the IBIURL to destination address resolution
     * @param address
     *            destination address
     * @param port
     *            the SDP server service port
     * @param udpPort
     *            the UDP repeater service port
     * @param repository
     *            the SDP server service address
     * @return true if the mapping is successful registered
     * @throws MalformedIbiurlException
     *             if the IBIURL has invalid format
     * @throws InvalidParameterException
     *             if one of the parameter has invalid format
     */
    public boolean registerMappingLoop(IBIURL ibi, Vector address, int port,
	    int udpPort, String repository) throws MalformedIbiurlException, InvalidParameterException;

    /**
     * Unregisters an existing IBIURL to destination address resolution in the
     * naming server
     * 
     * @param ibi
     *            = the IBIURL to be removed from the naming server
     * @return true if the mapping is successful removed from the nameserver
     * @throws MalformedIbiurlException
     *             if the IBIURL has invalid format
     */
    public boolean unregisterDestination(IBIURL ibi)
	    throws MalformedIbiurlException;

    /**
     * Solves destination(s) address for a given IBIURL in the naming server if
     * the information is considered as invalid (according to its time validity)
     * or not reachable in the cache or if enforceUpdate is true
     * 
     * @param ibi
     *            = the IBIURL to destination address resolution
     * @param enforceUpdate
     *            = flag to force to get distant resolv information
     * @return the ResolvInfo having all address, port, ibiurl, etc
     * @throws MalformedIbiurlException
     *             if the IBIURL has invalid format
     */
    public ResolvInfo solveDestination(IBIURL ibi, int scope,
	    boolean enforceUpdate) throws MalformedIbiurlException;

    /**
     * Solves destination(s) address for a given IBIURL in the naming server if
     * the information is considered as invalid (according to its time validity)
     * or not reachable in the cache
     * 
     * @param ibi
     *            = the IBIURL to destination address resolution
     * @return the ResolvInfo having all address, port, ibiurl, etc
     * @throws MalformedIbiurlException
     *             if the IBIURL has invalid format
     */
    public ResolvInfo solveDestination(IBIURL ibi)
	    throws MalformedIbiurlException;

    /**
     * Array form of solveMultipleDestinations, taking the same scope and enforceUpdate flag for
     * every IBIURL in ibi and returning a Vector. IBIURL and IBIURL[] are unrelated types, so a
     * call with a bare null first argument is ambiguous and does not compile without a cast.
     */
    public Vector solveMultipleDestinations(IBIURL[] ibi, int scope,
	    boolean enforceUpdate) throws MalformedIbiurlException;

    /**
     * Solves all destinations address of a given IBIURL in the naming server if
     * the information is considered as invalid (according to its time validity)
     * or not reachable in the cache or if enforceUpdate is true
     * 
     * @param ibi
     *            = the IBIURL to destination address resolution
     * @param enforceUpdate
     *            = flag to force to get distant resolv information
     * @return Vector of ResolvInfo having all address, port, ibiurl, etc
     * @throws MalformedIbiurlException
     *             if the IBIURL has invalid format
     */
    public Vector solveMultipleDestinations(IBIURL ibi, int scope,
	    boolean enforceUpdate) throws MalformedIbiurlException;

}
