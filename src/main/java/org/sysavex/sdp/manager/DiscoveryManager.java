package org.sysavex.sdp.manager;

import java.io.IOException;
import java.util.Vector;

import org.sysavex.sdp.data.ResourceDescription;

/**
 * The discovery manager : registers the resources of the client and
 * discovers resources matching sample descriptions, in the scopes below
 */
public interface DiscoveryManager {

	/** scope : the local network */
	public static final int SDP_SCOPE_NET_LOCAL = 1;

	/** scope : the remote repository */
	public static final int SDP_SCOPE_NET_REMOTE = 2;

	/** scope : the local network and the remote repository */
	public static final int SDP_SCOPE_NET = 3;

	/** scope : the local store */
	public static final int SDP_SCOPE_LOCAL = 4;

	/** scope : everywhere */
	public static final int SDP_SCOPE_ALL = 7;

	/**
	 * Discover resources that matches a given ResourceDescription request in
	 * the store and/or on the network (default search scope).
	 *
	 * @param request
	 *            the resource requested
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems on remote discovery scope
	 *         (if local search worked well)
	 */
	public Vector discoverResource(ResourceDescription request, int timeout) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request in
	 * the store and/or on the network (default search scope).
	 *
	 * @param storeID
	 *            the store to look up
	 * @param request
	 *            the resource requested
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems on remote discovery scope
	 *         (if local search worked well)
	 */
	public Vector discoverResource(String storeID, ResourceDescription request, int timeout) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request in
	 * the store or on the network (depends on the scope).
	 *
	 * @param request
	 *            the resource requested
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @param scope
	 *            the search scope (local, remote, store), see
	 *            DiscoveryManager interface
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems on remote discovery scope
	 *         (if local search worked well)
	 */
	public Vector discoverResource(ResourceDescription request, int timeout, int scope) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request in
	 * the store or on the network (depends on the scope).
	 *
	 * @param storeID
	 *            the store to look up
	 * @param request
	 *            the resource requested
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems on remote discovery scope
	 *         (if local search worked well)
	 */
	public Vector discoverResource(String storeID, ResourceDescription request, int timeout, int scope) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request in
	 * the store and/or on the network (default search scope).
	 *
	 * @param requests
	 *            list of resources requested
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems on remote discovery scope
	 *         (if local search worked well)
	 */
	public Vector discoverResource(ResourceDescription[] requests, int timeout) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request in
	 * the store and/or on the network (default search scope).
	 *
	 * @param storeID
	 *            the store to look up
	 * @param requests
	 *            list of resources requested
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems on remote discovery scope
	 *         (if local search worked well)
	 */
	public Vector discoverResource(String storeID, ResourceDescription[] requests, int timeout) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request in
	 * the store or on the network (depends on the scope).
	 *
	 * @param requests
	 *            list of resources requested
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems on remote discovery scope
	 *         (if local search worked well)
	 */
	public Vector discoverResource(ResourceDescription[] requests, int timeout, int scope) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * Scopes are : local store/ local network / remote network / all scopes
	 *
	 * @param storeID
	 *            the store to look up
	 * @param requests
	 *            list of resources requested
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found, null if no request was given
	 * @throws IOException if no discovery scope gave any result vector
	 */
	public Vector discoverResource(String storeID, ResourceDescription[] requests, int timeout, int scope) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * This request returns when the minimum requested number of results or when
	 * the request is finished.
	 *
	 * @param request
	 *            a resource requested
	 * @param minResult
	 *            the minimum number of results before giving back the control
	 * @param timeout
	 *            time in second before giving up (max value is 1 minute)
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public Vector discoverResourceWithMinResult(ResourceDescription request, int minResult, int timeout) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * This request returns when the minimum requested number of results or when
	 * the request is finished.
	 *
	 * @param storeID
	 *            the store to use
	 * @param request
	 *            a resource requested
	 * @param minResult
	 *            the minimum number of results before giving back the control
	 * @param timeout
	 *            time in second before giving up (max value is 1 minute)
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public Vector discoverResourceWithMinResult(String storeID, ResourceDescription request, int minResult, int timeout) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * This request returns when the minimum requested number of results or when
	 * the request is finished.
	 *
	 * @param requests
	 *            an array of resources requested
	 * @param minResult
	 *            the minimum number of results before giving back the control
	 * @param timeout
	 *            time in second before giving up (max value is 1 minute)
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public Vector discoverResourceWithMinResult(ResourceDescription[] requests, int minResult, int timeout) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * This request returns when the minimum requested number of results or when
	 * the request is finished.
	 *
	 * @param storeID
	 *            the store to use
	 * @param requests
	 *            an array of resources requested
	 * @param minResult
	 *            the minimum number of results before giving back the control
	 * @param timeout
	 *            time in second before giving up (max value is 1 minute)
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public Vector discoverResourceWithMinResult(String storeID, ResourceDescription[] requests, int minResult, int timeout) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * This request returns when the minimum requested number of results or when
	 * the request based on the scope, is finished.
	 *
	 * @param request
	 *            a resource requested
	 * @param minResult
	 *            the minimum number of results before giving back the control
	 * @param timeout
	 *            time in second before giving up (max value is 1 minute)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public Vector discoverResourceWithMinResult(ResourceDescription request, int minResult, int timeout, int scope) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * This request returns when the minimum requested number of results or when
	 * the request based on the scope, is finished.
	 *
	 * @param storeID
	 *            the store to look up
	 * @param request
	 *            a resource requested
	 * @param minResult
	 *            the minimum number of results before giving back the control
	 * @param timeout
	 *            time in second before giving up (max value is 1 minute)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public Vector discoverResourceWithMinResult(String storeID, ResourceDescription request, int minResult, int timeout, int scope) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * This request returns when the minimum requested number of results or when
	 * the request based on the scope, is finished.
	 *
	 * @param requests
	 *            list of resources requested
	 * @param minResult
	 *            the minimum number of results before giving back the control
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return a vector of matching resources found or an empty vector if nothing
	 *         was found
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public Vector discoverResourceWithMinResult(ResourceDescription[] requests, int minResult, int timeout, int scope) throws IOException;

	/**
	 * Discover resources that matches a given ResourceDescription request. The
	 * request can be sent to the store or to the network (depends on the scope).
	 * This request returns when the minimum requested number of results or when
	 * the request based on the scope, is finished.
	 *
	 * @param storeID
	 *            the storeID to look
	 * @param requests
	 *            list of resources requested
	 * @param minResult
	 *            the minimum number of results before giving back the control
	 * @param timeout
	 *            time in second before giving up (max value is 1 minutes)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return a vector of matching resources found or an empty vector if
	 *         nothing was found, null if no request was given
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public Vector discoverResourceWithMinResult(String storeID, ResourceDescription[] requests, int minResult, int timeout, int scope) throws IOException;

	/**
	 * Update the requested resource (add resource with version = old version +
	 * 1). This registers in local store and/or remote repositories the resource
	 * info/uid version.
	 *
	 * @param newRes
	 *            the resource's description
	 * @param timeout
	 *            time un sec before giving up
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return the resource updated or null if the resource has not been updated
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public String updateResource(ResourceDescription newRes, int timeout, int scope) throws IOException;

	/**
	 * Update the requested resource (add resource with version = old version +
	 * 1) with a resource store. This registers in local store and/or remote
	 * repositories the resource info/uid version.
	 *
	 * @param newRes
	 *            the resource's description
	 * @param timeout
	 *            time un sec before giving up
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return the resource updated or null if the resource has not been updated
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public String updateResource(String storeID, ResourceDescription newRes, int timeout, int scope) throws IOException;

	/**
	 * Register a new resource description to be discovered by other client
	 * (each user can register as many resources as he wants) in their remote
	 * repository, the local store or on the network.
	 *
	 * @param userres
	 *            the description
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return the ID of registered resource in case of success, null otherwise
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public String registerResource(ResourceDescription userres, int timeout, int scope) throws IOException;

	/**
	 * Register a new resource description to be discovered by other client
	 * (each user can register as many resources as he wants).
	 *
	 * @param storeID
	 *            the store to use
	 * @param userres
	 *            the description
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return the ID of registered resource in case of success, null otherwise
	 * @throws IOException if problems in the discovery synchronisation
	 */
	public String registerResource(String storeID, ResourceDescription userres, int timeout, int scope) throws IOException;

	/**
	 * This method set the remote repository address to query with discovery from
	 * now.
	 *
	 * @param repositoryAddress
	 *            the remote repository address
	 * @throws IOException if problem with the remote repository
	 */
	public void setRemoteRepository(String repositoryAddress) throws IOException;

	/**
	 * Clean remote and local storage from the resource descriptions of the
	 * current user
	 *
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @throws IOException if problem with the remote repository or with the local store
	 */
	public void unregisterAllPersonal(int scope) throws IOException;

	/**
	 * Remove all entries from local store
	 */
	public void unregisterAllLocal();

	/**
	 * Remove cached entries from other users
	 * from local store
	 * @throws IOException  in case of problem with the local store
	 */
	public void unregisterAllLocalFromOthers() throws IOException;

	/**
	 * Remove cached entries from local store with given user.
	 * @throws IOException in case of problem with local store.
	 */
	public void unregisterAllLocalFromUser(String owner) throws IOException;

	/**
	 * Remove the resource description with the given UID from remote and/or
	 * local storage (according to scope).
	 *
	 * @param uid
	 *            the UID to remove (unique identifier of the entry)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return true if the resource was unregistered
	 * @throws IOException if problem with the remote repository
	 */
	public boolean unregisterResource(String uid, int scope) throws IOException;

	/**
	 * Remove the resource description with the given UID from remote and/or
	 * local storage (according to scope) and/or a resource store.
	 *
	 * @param storeID
	 *            the store to use
	 * @param uid
	 *            the UID to remove (unique identifier of the entry)
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @return true if the resource was unregistered
	 * @throws IOException if problem with the remote repository
	 */
	public boolean unregisterResource(String storeID, String uid, int scope) throws IOException;

	/**
	 * Method used to create a new unique ID for the resource.
	 *
	 * @return a string that should be a unique ID for a resource
	 *
	 */
	public String newUid();

}
