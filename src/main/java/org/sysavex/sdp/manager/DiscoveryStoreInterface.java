package org.sysavex.sdp.manager;

import java.util.Vector;

import org.sysavex.sdp.data.ResourceDescription;

/**
 * Provides access to store for resources advertisements
 *    
 */
public interface DiscoveryStoreInterface {
	/**
	 * Prepares the store and starts its cleaner; must be called before the other methods.
	 */
	public void init();
	/**
	 * @return the instance id of this store.
	 */
	public String getInstanceID();

	/**
	 *  add a new resource to the store
	 *  
	 *  @param userId  (user/peer name) related for this resource. Must be the same userId is that resource advertisement must be updated, in order to allow only the real owner to update/remove its resources.  
	 *  @param res 	the resource itself
	 *  @param timeout (seconds) optional
	 *  @param isLocal true if the resource is in this store's peer
	 *  @param checkVersion true to reject updates whose version is not greater than the stored one
	 *  @return		the resource new uid (may be null if the resource could not be registered)
	 */
	public String addResource(String userId, ResourceDescription res, int timeout, boolean isLocal, boolean checkVersion);

	/** get all resources matching the request
	 *  @param request  the request to use for matching
	 *  @param timeout  (seconds) optional
	 *  @param isLocalRequest  true if the request is local
	 *  @return  Vector the list of all resource matching the request 
	 */
	public Vector getMatchingResources(ResourceDescription request, int timeout, boolean isLocalRequest);

	/** 
	 *  @param requests the list of requests to use for matching
	 *  @param timeout  (seconds) optional
	 *  @param isLocalRequest  true if the request is local
	 *  @return  Vector the list of all resource matching the requests
	 */
	public Vector getMatchingResources(ResourceDescription[] requests, int timeout, boolean isLocalRequest);

	/**
	 * Should remove all resources currently stored.
	 */
	public boolean unregisterAll();

	/**
	 * Removes every resource whose owner is userId; a null or empty id removes nothing.
	 */
	public void unregisterAllOwner(String userId);

	/**
	 * Keeps only the resources owned by userId; a null or empty id removes nothing.
	 */
	public void unregisterAllFromOthers(String userId);

	/**
	 * Remove a resource from the store, check owner first
	 * @param userId remove only resource and uid matching the id of this user
	 * @param uid  the uid of the resource to remove
	 */
	public boolean removeResource(String userId, String uid);

	/**
	 * Removes the resource by uid without checking its owner.
	 */
	public boolean removeResource(String uid);

	/**
	 * Should clean memory resources.
	 */
	public void terminate();

	/**
	 * Drops all remote entries and keeps local ones.
	 */
	public boolean cleanCachedEntries();
}
