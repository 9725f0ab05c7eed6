package org.sysavex.sdp.manager;

import java.io.IOException;
import java.util.Vector;

import org.sysavex.sdp.data.ResourceDescription;

/**
 * A way of discovering and registering resources on the network : the local
 * network or a remote repository
 */
public interface DiscoverNetworkInterface {

	/**
	 * Initialize Discovery Service Network
	 */
	public void init();

	/**
	 * Discover a resource on the Network
	 * @param storeID the ID of the store where to search for the resource
	 * @param request the resource Description
	 * @param timeout the time in seconds to wait for responses
	 * @return the resources discovered
	 */
	public Vector discoverResource(String storeID, ResourceDescription request, int timeout) throws IOException;

	/**
	 * Discover a resource on the Network
	 * @param storeID the ID of the store where to search for the resource
	 * @param requests the resource Descriptions
	 * @param timeout the time in seconds to wait for responses
	 * @return the list of resources discovered
	 */
	public Vector discoverResource(String storeID, ResourceDescription requests[], int timeout) throws IOException;

	/**
	 * Discover a resource on the Network
	 * @param storeID the ID of the store where to search for the resource
	 * @param request the resource Description
	 * @param minResults the number of results after which waiting may stop before the timeout
	 * @param timeout the time in seconds to wait for responses
	 * @return the resources discovered
	 */
	public Vector discoverResource(String storeID, ResourceDescription request, int minResults, int timeout) throws IOException;

	/**
	 * Discover a resource on the Network
	 * @param storeID the ID of the store where to search for the resource
	 * @param requests an Array containing the resource Descriptions, at least one should match
	 * @param minResults the number of results after which waiting may stop before the timeout
	 * @param timeout the time in seconds to wait for responses
	 * @return the resources discovered
	 */
	public Vector discoverResource(String storeID, ResourceDescription[] requests, int minResults, int timeout) throws IOException;

	/**
	 * Register a resource on the Network
	 * @param storeID the storage for the resourceDescription
	 * @param res the ResourceDescription
	 * @param timeout the timeout
	 * @param checkVersion the boolean to activate version checking
	 * @return the resourceID
	 */
	public String registerResource(String storeID, ResourceDescription res, int timeout, boolean checkVersion) throws IOException;

	/**
	 * Not needed for local network discovery
	 * @param repositoryAddress the new Repository path
	 */
	public void setRemoteRepository(String repositoryAddress) throws IOException;

	/**
	 * To terminate all running threads
	 */
	public void terminate();

	/**
	 * un-register All Resources for this user from Discovery (not implemented)
	 * @param storeID the storage for the resourceDescription
	 */
	public void unregisterAll(String storeID) throws IOException;

	/**
	 * Unregister a Resources from discovery (not implemented)
	 * @param storeID the storage for the resourceDescription
	 * @param uid the resourceDescription ID
	 */
	public boolean unregisterResource(String storeID, String uid) throws IOException;

}
