package org.sysavex.sdp.manager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.netinfo.NetInfoCallback;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.DiscoveryConstants;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This is the main class that handle the creation of the service discovery
 * protocol. This is a singleton class that provide methods to register and
 * unregister resources of the client into the resource store. It also provide
 * method to discover resources (from a given ResourceDescription sample).
 * 
 * 
 */
public final class DiscoveryManagerImpl implements DiscoveryManager,
		NetInfoCallback {
	// logger for traces
	private static final IbiLoggerInterface LOG = Log.getLog(DiscoveryManagerImpl.class.getName());

	// manager singleton
	private static DiscoveryManagerImpl singleton = null;

	/**
	 * Read only by the constructor, so setDefaultRemoteRepository affects only an instance created
	 * after it.
	 */
	private static String defaultRepositoryURL = null;

	// scope bits: 1 = local network, 2 = remote repository, 4 = local store
	private static int defaultScopeMode = 3;

	// discovery stores
	private static Hashtable stores = null;

	// keep the network discovery interface instance
	// one for local
	private DiscoverNetworkInterface netLocalclient = null;

	// and one for the disocvery server
	private DiscoverNetworkInterface netRemoteclient = null;

	// unique ID counter
	private static int counter = 0;

	/**
	 * Static access to the Discovery manager, singleton.
	 * 
	 * @return the instance of the discovery manager singleton
	 * 
	 */
	public static synchronized DiscoveryManagerImpl getInstance() {
		// The no-argument form creates a full instance with network clients on the first call.
		if (singleton == null) {
			return getInstance(false);
		}
		return singleton;
	}

	/**
	 * Static access to the Discovery manager, singleton.
	 * 
	 * @param storeOnly
	 *            the discovery manager will be initialized with local store
	 *            only
	 * @return the instance of the discovery manager singleton
	 * 
	 */
	public static synchronized DiscoveryManagerImpl getInstance(boolean storeOnly) {
		// storeOnly matters only for the first creation. Later calls log a warning and return the
		// existing instance, whatever flag they pass.
		if (singleton == null) {
			if (Log.DEBUG_MODE)
				LOG.info(" - creating discovery manager ");
			try {
				singleton = new DiscoveryManagerImpl(storeOnly);
			} catch (Exception e) {
				if (Log.DEBUG_MODE)
					LOG.error(" - unable to start discovery manager (libs?)");
				// On failure singleton stays null, so the next call retries construction. The user
				// store added before the failure stays in the static table, and the retry's
				// addStore keeps that earlier store.
				return null;
			}
		} else {
			if (Log.DEBUG_MODE)
				LOG.warn(" Discovery Manager is aleady started");
		}
		return singleton;
	}

	/**
	 * Add a store to the discovery manager.
	 * 
	 * @param store
	 *            The new store.
	 * 
	 * @return true if it was not already present, false if a store with the
	 *         same ID already exists.
	 * 
	 */
	public static boolean addStore(DiscoveryStoreInterface store) {
		// Returns true when the store was added and false for a duplicate ID. Only a newly added
		// store gets init().
		boolean found = true;
		if (stores == null) {
			// Created lazily so stores can be added before the manager exists.
			stores = new Hashtable();
		}
		if (stores.containsKey(store.getInstanceID())) {
			found = false;
			store = null;
		} else {
			store.init();
			stores.put(store.getInstanceID(), store);
		}
		return found;
	}

	/**
	 * Returns the live table, not a copy. It is null before any store is added and after
	 * terminateInstance.
	 */
	public static Hashtable getStores() {
		return stores;
	}

	/**
	 * private constructor.
	 * 
	 * @throws RuntimeFailureException
	 */
	private DiscoveryManagerImpl(boolean storeOnly) throws RuntimeFailureException, IllegalAccessException,
			InstantiationException, ClassNotFoundException {

		// check the current user credentials, it is used for future disocvery
		if ((AuthenticationManager.getInstance().getCurrentUserLogin() == null
				|| AuthenticationManager.getInstance().getCurrentUserPassword() == null
				|| AuthenticationManager.getInstance().getCurrentUserLogin().equals("") || 
				AuthenticationManager.getInstance().getCurrentUserPassword().equals(""))
				&& Log.DEBUG_MODE) {
			// Missing credentials only produce a warning; construction continues.
			LOG.warn("User credentials not set for discovery, continue anyway");
		}

		// init the default user store
		DiscoveryStoreInterface storedef = new DiscoveryStore(
				DiscoveryConstants.USER_STORE_NAME,
                DiscoveryConstants.USER_STORE_CLEANER_DELAY);
		// The default user store is registered before the network clients are loaded. If a store
		// with that ID is already present, the existing one is kept.
		DiscoveryManagerImpl.addStore(storedef);

		if (!storeOnly) {
			// create local net client
			if (Log.DEBUG_MODE)
				LOG.trace(" - create local net client");
			// Loaded by name, so a missing class or a failed instantiation throws out of the
			// constructor and getInstance returns null.
			netLocalclient = (DiscoverNetworkInterface) Class.forName(
					"org.sysavex.sdp.net.NetDiscoveryLocal").newInstance();
			// init optional settings
			netLocalclient.init();

			// and now remote one
			if (Log.DEBUG_MODE)
				LOG.trace(" - create remote net client");
			netRemoteclient = (DiscoverNetworkInterface) Class.forName(
					"org.sysavex.sdp.net.NetDiscoveryServlet").newInstance();
			netRemoteclient.init();

			// if a deafult one was set, init
			if (defaultRepositoryURL != null) {
				try {
					// A failure here is only logged; the instance is still created without a
					// remote repository set.
					netRemoteclient.setRemoteRepository(defaultRepositoryURL);
				} catch (IOException e) {
					if (Log.DEBUG_MODE)
						LOG.warn("Impossible to init the default remote repository URL");
				}
			}
		} else {
			if (Log.DEBUG_MODE)
				LOG.trace(" - no net clients");
			netRemoteclient = null;
			netLocalclient = null;
		}
	}

	/**
	 * Terminate the static instance of the discovery manager -- reason :
	 * singleton
	 */
	public static synchronized void terminateInstance() {
		// check current status
		if (singleton == null) {
			return;
		}
		// Every store is terminated and the table dropped. An exception from one store skips the
		// remaining stores and the clear, but the client shutdown below still runs.
		try {
			// try to close store before the end
			Enumeration storeIDs = stores.keys();
			while (storeIDs.hasMoreElements()) {
				((DiscoveryStoreInterface) stores.get(storeIDs.nextElement()))
						.terminate();
			}
			stores.clear();
			stores = null;
		} catch (Exception e) {
			if (Log.DEBUG_MODE)
				LOG.error("Could not terminate store " + e.getMessage());
		}

		// terminate old clients if necessary
		try {
			// Each client is closed in its own try, so a failure in one does not stop the other
			// from terminating.
			if (singleton.netLocalclient != null)
				singleton.netLocalclient.terminate();
		} catch (Exception e) {
			if (Log.DEBUG_MODE)
				LOG.error("Could not terminate net netLocalclient "
						+ e.getMessage());
		}
		try {
			if (singleton.netRemoteclient != null)
				singleton.netRemoteclient.terminate();
		} catch (Exception e) {
			if (Log.DEBUG_MODE)
				LOG.error("Could not terminate net netRemoteclient "
						+ e.getMessage());
		}
		// The references are cleared even when terminate threw.
		singleton.netRemoteclient = null;
		singleton.netLocalclient = null;

		// reset values
		singleton = null;
	}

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
	public Vector discoverResource(ResourceDescription request, int timeout)
			throws IOException {
		return discoverResource(DiscoveryConstants.USER_STORE_NAME, request, timeout);
	}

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
	public Vector discoverResource(String storeID, ResourceDescription request,
			int timeout) throws IOException {
		return discoverResource(storeID, request, timeout, defaultScopeMode);
	}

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
	public Vector discoverResource(ResourceDescription request, int timeout,
			int scope) throws IOException {
		return discoverResource(DiscoveryConstants.USER_STORE_NAME, request, timeout,
				scope);
	}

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
	public Vector discoverResource(String storeID, ResourceDescription request,
			int timeout, int scope) throws IOException {
		// A null request gives an empty Vector here, not the null that the array form returns.
		if (request == null) {
			return new Vector();
		}
		ResourceDescription[] requests = new ResourceDescription[1];
		requests[0] = request;
		return discoverResource(storeID, requests, timeout, scope);
	}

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
	public Vector discoverResource(ResourceDescription[] requests, int timeout)
			throws IOException {
		return discoverResource(DiscoveryConstants.USER_STORE_NAME, requests, timeout,
				defaultScopeMode);
	}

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
	public Vector discoverResource(String storeID,
			ResourceDescription[] requests, int timeout) throws IOException {
		return discoverResource(storeID, requests, timeout, defaultScopeMode);
	}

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
	public Vector discoverResource(ResourceDescription[] requests, int timeout,
			int scope) throws IOException {
		return discoverResource(DiscoveryConstants.USER_STORE_NAME, requests, timeout,
				scope);
	}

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
	public Vector discoverResource(String storeID,
			ResourceDescription[] requests, int timeout, int scope)
			throws IOException {

		Vector result = null;
		Vector remoteResults = null;
		Vector storeResults = null;
		Vector localResults = null;
		Vector remoteStoreResults = null;

		// Timeout is clamped to 1..60 seconds: 0 or a negative value becomes 1, and 120 becomes
		// 60.
		if (timeout > 60) {
			timeout = 60;
		}
		if (timeout < 1) {
			timeout = 1;
		}

		// A null array returns null, while the single-request overloads return an empty Vector for
		// a null request.
		if (requests == null) {
			if (Log.DEBUG_MODE)
				LOG.error("Manager : no request return null");
			return result;
		}
		// the remote repository pattern
		if ((scope & 2) != 0 && netRemoteclient != null) {
			// do network discovery with remote discovery server
			try {
				// Network IOExceptions are swallowed and leave this scope's vector null. All
				// selected scopes are queried in turn with no early exit.
				remoteResults = netRemoteclient.discoverResource(storeID,
						requests, timeout);
				if (Log.DEBUG_MODE)
					LOG.trace("Manager : found results nb (net) "
							+ remoteResults.size());
			} catch (IOException e) {
				// just ignore value
				// if problems, no results
			}
		} else {
			if (Log.DEBUG_MODE)
				LOG.trace(" - no net remote search");
		}

		// the lan pattern
		if ((scope & 1) != 0 && netLocalclient != null) {
			// do network discovery lan
			try {
				localResults = netLocalclient.discoverResource(storeID,
						requests, timeout);
				if (Log.DEBUG_MODE)
					LOG.trace("Manager : found results nb (net) "
							+ localResults.size());
			} catch (IOException e) {
				// just ignore value
				// if problems, no results
			}
		} else {
			if (Log.DEBUG_MODE)
				LOG.trace(" - no net local search");
		}
		// if you use the store
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface) stores
				.get(storeID));
		// The stores table is read before the scope is checked, so it must exist here. It is null
		// after terminateInstance until a store is added again.
		if ((scope & 4) != 0 && store != null) {
			boolean isLocalRequest = true;
			// Store lookups from this manager always pass isLocalRequest as true.
			storeResults = store.getMatchingResources(requests, timeout,isLocalRequest);
			if (Log.DEBUG_MODE)
				LOG.trace("Manager : found results nb (store) "
						+ storeResults.size());
		} else {
			if (Log.DEBUG_MODE)
				LOG.trace(" - no local search");
		}

		remoteStoreResults = DiscoveryUtils.removeDescriptionDuplicates(remoteResults, storeResults);
		// the lan or nets pattern
		result = DiscoveryUtils.removeDescriptionDuplicates(remoteStoreResults, localResults);

		// Results are merged in pairs: remote with store, then that with LAN. A null merge is
		// reported as an IOException rather than returned as an empty Vector.
		if (result == null) throw new IOException("Failed to performdiscovery on all selected scopes");
		
		if (Log.DEBUG_MODE)
			LOG.debug("Manager : total nb results " + result.size());

		// return copies of the results
		return getVectorCopy(result);
	}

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
	public Vector discoverResourceWithMinResult(ResourceDescription request,
			int minResult, int timeout) throws IOException {
		return discoverResourceWithMinResult(request, minResult, timeout,
				defaultScopeMode);
	}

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
	public Vector discoverResourceWithMinResult(String storeID,
			ResourceDescription request, int minResult, int timeout)
			throws IOException {
		return discoverResourceWithMinResult(storeID, request, minResult,
				timeout, defaultScopeMode);
	}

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
	public Vector discoverResourceWithMinResult(ResourceDescription[] requests,
			int minResult, int timeout) throws IOException {
		return discoverResourceWithMinResult(requests, minResult, timeout,
				defaultScopeMode);
	}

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
	public Vector discoverResourceWithMinResult(String storeID,
			ResourceDescription[] requests, int minResult, int timeout)
			throws IOException {
		return discoverResourceWithMinResult(storeID, requests, minResult,
				timeout, defaultScopeMode);
	}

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
	public Vector discoverResourceWithMinResult(ResourceDescription request,
			int minResult, int timeout, int scope) throws IOException {
		return discoverResourceWithMinResult(DiscoveryConstants.USER_STORE_NAME, request,
				minResult, timeout, scope);
	}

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
	public Vector discoverResourceWithMinResult(String storeID,
			ResourceDescription request, int minResult, int timeout, int scope)
			throws IOException {

		if (request == null) {
			return new Vector();
		}
		ResourceDescription[] requests = new ResourceDescription[1];
		requests[0] = request;
		return discoverResourceWithMinResult(storeID, requests, minResult,
				timeout, scope);
	}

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
	public Vector discoverResourceWithMinResult(ResourceDescription[] requests,
			int minResult, int timeout, int scope) throws IOException {
		return discoverResourceWithMinResult(DiscoveryConstants.USER_STORE_NAME,
				requests, minResult, timeout, scope);
	}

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
	public Vector discoverResourceWithMinResult(String storeID,
			ResourceDescription[] requests, int minResult, int timeout,
			int scope) throws IOException {

		Vector result = null;
		// The partial vectors start empty rather than null, so a stage that is skipped, or whose
		// client throws, still merges as zero results.
		Vector remoteResults = new Vector();
		Vector storeResults = new Vector();
		Vector localResults = new Vector();
		Vector remoteStoreResults = new Vector();

		// Same 1..60 second clamp as the scope-only discovery.
		if (timeout > 60) {
			timeout = 60;
		}
		if (timeout < 1) {
			timeout = 1;
		}

		if (requests == null) {
			if (Log.DEBUG_MODE)
				LOG.error("no request return null");
			return result;
		}

		// Look toward local store
		DiscoveryStoreInterface store = (DiscoveryStoreInterface) stores
				.get(storeID);
		if ((scope & 4) != 0 && store != null) {
			boolean isLocalRequest = true;
			storeResults = store.getMatchingResources(requests, timeout,isLocalRequest);
			if (Log.DEBUG_MODE)
				LOG.trace(" - found SD results nb (store) "
						+ storeResults.size());
		} else {
			if (Log.DEBUG_MODE)
				LOG.trace(" - no local search");
		}
		// first check result sufficiency
		if (storeResults != null && storeResults.size() >= minResult) {
			return getVectorCopy(storeResults);
		} else {
			// look toward netRemoteclient repository
			if (storeResults != null && (scope & 2) != 0
					&& netRemoteclient != null) {
				// The remote repository is asked only when the store step gave a non-null Vector.
				// If the call throws, remoteResults keeps its initial empty Vector.
				try {
					remoteResults = netRemoteclient.discoverResource(storeID,
							requests, timeout);
					if (Log.DEBUG_MODE)
						LOG.trace(" - found SD results nb (net remote) "
								+ remoteResults.size());
				} catch (IOException e) {
					// just ignore
					// if problems, no results
					if (Log.DEBUG_MODE)
						LOG.error("Could not perform discovery on repository");
				}
			} else {
				if (Log.DEBUG_MODE)
					LOG.trace(" - no net remote discovery - has net client ? "
							+ netRemoteclient + " has scope "
							+ (scope & 2));
			}
			remoteStoreResults = DiscoveryUtils.removeDescriptionDuplicates(remoteResults, storeResults);	
		}
		// check result sufficiency
		if (remoteStoreResults != null
				&& remoteStoreResults.size() >= minResult) {
			return getVectorCopy(remoteStoreResults);
		} else {
			// look toward the network
			if (remoteStoreResults != null
					&& remoteStoreResults.size() < minResult
					&& (scope & 1) != 0 && netLocalclient != null) {
				try {
					// The LAN is asked only while the merged count is still below minResult. A
					// thrown IOException leaves localResults empty.
					localResults = netLocalclient.discoverResource(storeID,
							requests, timeout);
					if (Log.DEBUG_MODE)
						LOG.trace(" - found SD results nb (net local) "
								+ localResults.size());
				} catch (IOException e) {
					// just ignore
					// if problems, no results
					if (Log.DEBUG_MODE)
						LOG.error("Could not perform discovery on lan");
				}
			} else {
				if (Log.DEBUG_MODE)
					LOG.trace(" - no net local discovery");
			}
		}
		// the lan or nets pattern
		result = DiscoveryUtils.removeDescriptionDuplicates(remoteStoreResults, localResults);

		// Reaching minResult only ends the search early. When it is not reached, the same merged
		// result is still copied and returned below, not reported as an error.
		if (result != null && result.size() >= minResult) {
			return getVectorCopy(result);
		}

		if (Log.DEBUG_MODE) {
			LOG.info(" - SD total nb discovery results " + result.size());
			for (int x = 0; x < result.size(); x++) {
				ResourceDescription tmpRes = (ResourceDescription) result
						.elementAt(x);
				LOG.trace("    - res " + x + " : " + tmpRes.getUID()
						+ " of name " + tmpRes.getResName() + " and type "
						+ tmpRes.getResType());
			}
		}
		// return copies of the results
		return getVectorCopy(result);
	}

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
	public String updateResource(ResourceDescription newRes, int timeout,
			int scope) throws IOException {
		return updateResource(DiscoveryConstants.USER_STORE_NAME, newRes, timeout,
				scope);
	}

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
	public String updateResource(String storeID, ResourceDescription newRes,
			int timeout, int scope) throws IOException {
		// update version
		newRes.setVersion(newRes.getVersion() + 1);
		// The version is raised before registering, e.g. 3 becomes 4, and set back to 3 only when
		// addResource returns null. If addResource throws, the caller's description keeps version
		// 4.
		String result = addResource(storeID, newRes, timeout,
				scope, true);
		if (result == null) {
			// indicate that update failed
			newRes.setVersion(newRes.getVersion() - 1);
		}
		return result;
	}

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
	public String registerResource(ResourceDescription userres, int timeout,
			int scope) throws IOException {
		return addResource(DiscoveryConstants.USER_STORE_NAME, userres, timeout, scope,
				false);
	}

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
	public String registerResource(String storeID,
			ResourceDescription userres, int timeout, int scope)
			throws IOException {
		return addResource(storeID, userres, timeout, scope, false);
	}

	/**
	 * Low level method used for the resource registration.
	 * 
	 * @param storeID
	 *            the store to use
	 * @param userres
	 *            the description
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @param update
	 *            indicate if this an update, in this case register the resource
	 *            even if it already exists in the store
	 * @return the ID of registered resource in case of success, null otherwise
	 * @throws IOException if problems in the discovery synchronisation
	 */
	private String addResource(String storeID, ResourceDescription userres,
			int timeout, int scope, boolean update) throws IOException {
		boolean ok = false;

		if (userres == null) {
			return null;
		}
		// store the local version
		ResourceDescription res = userres.copy();
		if (res == null) {
			return null;
		}
		// The generated UID is set on the copy, not on userres, so the caller learns it only from
		// the returned string.
		if ((res.getUID() == null) || (res.getUID().equals(""))) {
			res.setUID(newUid());
		}
		// if you use the store
		DiscoveryStoreInterface store = ((DiscoveryStoreInterface) stores
				.get(storeID));
		// A store refusal returns null at once, before any network registration is tried. The
		// store entry is owned by the current user login.
		if ((scope & 4) != 0 && store != null) {
			String registeredId = store.addResource(
					AuthenticationManager.getInstance()
							.getCurrentUserLogin(), res, timeout, true, update);
			if (registeredId == null) {
				return null;
			} else {
				ok = true;
			}
		}

		// the lan or nets pattern
		if ((scope & 1) != 0 && netLocalclient != null) {
			// do network registration
			try {
				String registeredId = netLocalclient.registerResource(storeID, res,
						timeout, update);
				// A network registration counts only when the returned ID equals the UID that was
				// sent. IOExceptions are dropped, so the UID is returned if any one selected
				// target accepted it.
				if (registeredId != null && registeredId.equals(res.getUID())) {
					ok = true;
				}
			} catch (IOException e) {
			}
		}
		// the remote repository or nets pattern
		if ((scope & 2) != 0 && netRemoteclient != null) {
			// do network registration
			try {
				String registeredId = netRemoteclient.registerResource(storeID, res,
						timeout, update);
				if (registeredId != null && registeredId.equals(res.getUID())) {
					ok = true;
				}
			} catch (IOException e) {
			}
		}
		// If no selected scope is available, e.g. scope 1 in store-only mode, ok stays false and
		// null is returned.
		if (ok) {
			return res.getUID();
		}
		return null;
	}

	/**
	 * This method set the remote repository address to query with discovery from
	 * now.
	 * 
	 * @param repositoryAddress
	 *            the remote repository address
	 * @throws IOException if problem with the remote repository
	 */
	public void setRemoteRepository(String repositoryAddress) throws IOException {
		// Null or empty addresses are ignored. An IOException from the client is swallowed even
		// though the method declares it. In store-only mode nothing happens, and
		// defaultRepositoryURL is never changed here.
		if (repositoryAddress == null || repositoryAddress.equals("")) {
			return;
		}
		if (netRemoteclient != null) {
			try {
				netRemoteclient.setRemoteRepository(repositoryAddress);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * This setting sets the default address of the remote repository, it is
	 * used as the first address.
	 * 
	 * @param repositoryAddress
	 *            the remote repository address
	 */
	public static void setDefaultRemoteRepository(String repositoryAddress) {
		// Must be called before the first getInstance to take effect. A null or empty address
		// keeps the previous value.
		if (repositoryAddress == null
				|| repositoryAddress.equals("")) {
			return;
		}
		defaultRepositoryURL = repositoryAddress;
	}

	/**
	 * Set the default search scope for discoveries.
	 * 
	 * @param scopeMode
	 *            Scopes are : local store/ local network / remote network / all
	 *            scopes (see DiscoveryManager Constants)
	 */
	public static void setDefaultScopeMode(int scopeMode) {
		// Accepts 1..7 as any mix of the bits, e.g. 5 is LAN plus store. Zero, negatives and
		// values above 7 are ignored silently.
		if (scopeMode <= 0 || scopeMode > 0x7) {
			return;
		}
		defaultScopeMode = scopeMode;
	}

	/**
	 * Clean remote and local storage from the resource descriptions of the
	 * current user
	 * 
	 * @param scope
	 *            the search scope (local/remote/store), see
	 *            DiscoveryManager interface
	 * @throws IOException if problem with the remote repository or with the local store
	 */
	public void unregisterAllPersonal(int scope) throws IOException {
		DiscoveryStoreInterface store = (DiscoveryStoreInterface) stores
				.get(DiscoveryConstants.USER_STORE_NAME);
		// The store step removes only entries owned by the current login, while the network calls
		// always target the user store name. IOExceptions are not caught here, so a LAN failure
		// stops the remote step.
		if ((scope & 4) != 0 && store != null) {
			store.unregisterAllOwner(AuthenticationManager.getInstance()
					.getCurrentUserLogin());
		}
		if ((scope & 1) != 0 && netLocalclient != null) {
			netLocalclient.unregisterAll(DiscoveryConstants.USER_STORE_NAME);
		}
		if ((scope & 2) != 0 && netRemoteclient != null) {
			netRemoteclient.unregisterAll(DiscoveryConstants.USER_STORE_NAME);
		}
	}

	/**
	 * Remove all entries from local store
	 */
	public void unregisterAllLocal() {
		DiscoveryStoreInterface store = (DiscoveryStoreInterface) stores
				.get(DiscoveryConstants.USER_STORE_NAME);
		// Clears the user store for all owners; other stores are left alone.
		if (store != null) {
			store.unregisterAll();
		}
	}
	
	/**
	 * Remove cached entries from other users
	 * from local store
	 * @throws IOException  in case of problem with the local store
	 */
	public void unregisterAllLocalFromOthers() throws IOException {
		DiscoveryStoreInterface store = (DiscoveryStoreInterface) stores
				.get(DiscoveryConstants.USER_STORE_NAME);
		
		if (store != null) {
			// Keeps the current user's entries and removes the rest.
			store.unregisterAllFromOthers(
					AuthenticationManager.getInstance().getCurrentUserLogin());
		}
	}

	/**
	 * Remove cached entries from local store with given user.
	 * @throws IOException in case of problem with local store.
	 */
	public void unregisterAllLocalFromUser(String owner) throws IOException {
		DiscoveryStoreInterface store = (DiscoveryStoreInterface) stores
				.get(DiscoveryConstants.USER_STORE_NAME);
		if (store != null) {
			store.unregisterAllOwner(owner);
		}
	}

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
	public boolean unregisterResource(String uid, int scope) throws IOException {
		return unregisterResource(DiscoveryConstants.USER_STORE_NAME, uid, scope);
	}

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
	public boolean unregisterResource(String storeID, String uid, int scope)
			throws IOException {
		boolean ok = false;
		if (uid == null || uid.equals("")) {
			if (Log.DEBUG_MODE)
				LOG.trace("Invalid UID parameter");
			return false;
		}
		// if you use the store
		DiscoveryStoreInterface store = (DiscoveryStoreInterface) stores
				.get(storeID);

		// With the store bit set and no store found, false is returned at once, without trying the
		// network.
		if ((scope & 4) != 0) {
			if (store == null) {
				if (Log.DEBUG_MODE)
					LOG.warn("local discovery store not initialized");
				return false;
			} else
				ok |= store.removeResource(uid);
		}

		// the lan pattern
		if ((scope & 1) != 0 && netLocalclient != null) {
			// ok accumulates with OR, so true means at least one scope removed the UID. A network
			// IOException counts as not removed.
			try {
				ok |= netLocalclient.unregisterResource(storeID, uid);
			} catch (IOException ioe) {
				// set return value below
			}
		}

		// the repository pattern
		if ((scope & 2) != 0 && netRemoteclient != null) {
			try {
				ok |= netRemoteclient.unregisterResource(storeID, uid);
			} catch (IOException ioe) {
				// set return value below
			}
		}

		return ok;
	}

	/**
	 * Method used to create a new unique ID for the resource.
	 * 
	 * @return a string that should be a unique ID for a resource
	 * 
	 */
	public String newUid() {
		String ip = "";
		int const100 = 100;
		NetInfoManager netinfo = NetInfoManagerImpl.getInstance();

		Vector ips = netinfo.getNetworkAdresses();
		// Needs at least one address; only the first one is used.
		ip = (String) ips.elementAt(0);
		// Format is "uid_ST_<address>_<millis>_<counter>".
		String newuid = "uid_ST_" + ip + "_"
				+ System.currentTimeMillis() + "_" + counter;
		// The counter wraps within 0..99: 99 becomes 100 % 100 = 0. Two IDs match only when
		// address, millisecond and counter all coincide.
		counter = (++counter) % 100;
		if (Log.DEBUG_MODE)
			LOG.trace("new uid generated for resource " + newuid);
		return newuid;
	}

	/**
	 * Call only by netinfoManager in case of device change
	 */
	public void interfaceChange(String name, String ipaddress) {
		// Interface changes are ignored. newUid reads the address list again on every call anyway.
		return;
	}

	/**
	 * Call only by netinfoManager in case of device change
	 */
	public void interfaceDown(String name) {
		return;
	}

	/**
	 * Call only by netinfoManager in case of device change
	 */
	public void interfaceUp(String name, String ipaddress) {
		return;
	}

	// internal functions for cloning results
	private Vector getVectorCopy(Vector resources) {
		// Builds a new Vector whose elements come from copy(). The input must be non-null and hold
		// only ResourceDescription objects.
		Vector copies = new Vector();
		for (int y = 0; y < resources.size(); y++) {
			ResourceDescription tmpRes = (ResourceDescription) resources
					.elementAt(y);
			copies.addElement(tmpRes.copy());
		}
		return copies;
	}
}
