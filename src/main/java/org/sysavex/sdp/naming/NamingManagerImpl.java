package org.sysavex.sdp.naming;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.sdp.config.DiscoveryConstants;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.manager.DiscoveryStore;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This class implements the naming mechanism based on the discovery mechanism
 */
public class NamingManagerImpl extends TimerTask implements NamingManager {

	private final static IbiLoggerInterface LOG = Log.getLog(NamingManagerImpl.class.getName());

	private static NamingManagerImpl singleton = null;
	private Vector loopVector = new Vector();
	private DiscoveryManagerImpl sdmgr;
	private Timer cleanerTimer;
	// default scope to be used for registrations and disocveries
	private static int defaultScopeMode = 3;

	/**
	 * returns the singleton instance of this manager
	 * 
	 * @return singleton instance
	 */
	public synchronized static NamingManager getInstance() {
		// Synchronized on the class, so concurrent first calls create only one manager and one
		// timer.
		if (singleton == null) {
			singleton = new NamingManagerImpl();
		}
		return singleton;
	}

	/**
	 * Constructor
	 */
	private NamingManagerImpl() {
		// The naming store is added before the discovery manager is fetched, so the store exists
		// when registrations and lookups name it.
		DiscoveryManagerImpl.addStore(new DiscoveryStore(DiscoveryConstants.NAMING_STORE_NAME, DiscoveryConstants.NAMING_STORE_CLEANER_DELAY));
		sdmgr = DiscoveryManagerImpl.getInstance();
		// setup the cleaning timer (note that is also the loop to keep the
		// resolver registered on the network
		cleanerTimer = new Timer();
		// The first run comes after one full period, not at once. The delay is in seconds and
		// scaled to milliseconds, so a delay of 20 gives 20000 ms. Each instance schedules itself
		// as its own task, which is why terminateInstane must drop the singleton rather than reuse
		// it.
		cleanerTimer.schedule(this, DiscoveryConstants.IBIURL_TIMEOUT_REFRESH_DELAY * 1000, DiscoveryConstants.IBIURL_TIMEOUT_REFRESH_DELAY * 1000);
		if (Log.DEBUG_MODE) {
			LOG.info(" -  resolver started");
		}

	}

	/**
	 * Set the default scope mode for manager registration and discoveries.
	 * Check ScopeConstants for the possible scope modes values.
	 * 
	 * @param scopeMode
	 *            scope mode
	 */
	public static void setDefaultScopeMode(int scopeMode) {
		// Values outside 1..7 are ignored without error. The field is static, so a change affects
		// all later registrations, discoveries and the next timer round.
		if (scopeMode <= 0 || scopeMode > 7)
			return;
		defaultScopeMode = scopeMode;
	}

	/**
	 * <br>
	 * Forces an update of the mapping information for a specific IBIURL and
	 * returns the description of resources
	 * 
	 * @param ibiurlStr
	 *            IBIURL of the user
	 * @param timeout
	 *            maximum timeout for searching operation
	 * @return ResolvInfo the current resolution mapping information or null if
	 *         it is not found
	 */
	public ResolvInfo forceUpdate(String ibiurlStr, int timeout) throws MalformedIbiurlException {
		// The IBIURL string is not validated here. The cached local lookup is skipped and the
		// default scope is queried directly.
		return discoverIBIURL(ibiurlStr, timeout, false);
	}

	/**
	 * <br>
	 * This function register the mapping between the IBIURL and the IP address
	 * provided in local resolution records. If similar mappings previously
	 * existed for this IBIURL they will be erased.
	 * 
	 * @param ibi
	 *            IBIURL of the user
	 * @param addrs
	 *            IP address
	 * @param port
	 *            TCP port number
	 * @param udpPort
	 *            UDP port number
	 * @param proxyAddr
	 *            Sysavex Proxy address
	 * @param timeout
	 *            maximum timeout for registration/renewal operations
	 * @return true if the operation was successfully completed
	 */
	public boolean registerDestinationSingle(IBIURL ibi, Vector addrs, int port, int udpPort, String proxyAddr, int timeout)
			throws MalformedIbiurlException, InvalidParameterException {
		if (ibi == null || (ibi.isValidIbiurl() == false))
			throw new MalformedIbiurlException();

		if (addrs == null || port < 0) {
			if (Log.DEBUG_MODE)
				LOG.error("ERROR, invalid addr parameters");
			throw new InvalidParameterException();
		}
		if (proxyAddr == null) {
			if (Log.DEBUG_MODE)
				LOG.error("ERROR, invalid proxy parameters");
			throw new InvalidParameterException();
		}

		String ibiStr = ibi.toString();
		if (Log.DEBUG_MODE)
			LOG.info("register mapping single for " + ibiStr + " proxy " + proxyAddr + " port " + port);
		for (int x = 0; x < addrs.size(); x++) {
			String addr = (String) addrs.elementAt(x);
			if (Log.DEBUG_MODE)
				LOG.info("   - addr " + addr);
		}

		ResourceDescription request = createNamingResource(ibiStr, addrs, port, udpPort, proxyAddr);

		boolean ok = false;

		if (request != null) {
			String resuid = "";
			try {
				// An empty proxy address registers with the local scope only. Any other proxy
				// address uses the fixed scope 6, not defaultScopeMode.
				if (!proxyAddr.equals("")) {
					resuid = sdmgr.registerResource(DiscoveryConstants.NAMING_STORE_NAME, request, timeout, 6);
				} else {
					// no proxy in use
					resuid = sdmgr.registerResource(DiscoveryConstants.NAMING_STORE_NAME, request, timeout, DiscoveryConstants.SDP_SCOPE_LOCAL);
				}

				// Success means the store returned exactly this IBIURL string as the resource UID.
				// A null or any other UID counts as failure.
				if ((resuid != null) && (resuid.equals(ibiStr))) {
					ok = true;
					if (Log.DEBUG_MODE)
						LOG.trace(" - register single ok " + resuid);
				} else {
					ok = false;
					if (Log.DEBUG_MODE)
						LOG.trace(" - 1 failed to register naming resource " + resuid);
				}
			} catch (IOException e) {
				ok = false;
				if (Log.DEBUG_MODE)
					LOG.trace(" - 2 failed to register naming resource " + resuid);
			}
		} else {
			if (Log.DEBUG_MODE)
				LOG.trace(" - failed to create naming resource");
		}
		if (Log.DEBUG_MODE)
			if (ok == false)
				LOG.trace(" - register single failed");
		return ok;
	}

	/**
	 * <br>
	 * This function register the mapping between the IBIURL and the IP address
	 * provided in local resolution records. The mapping in local resolution
	 * records will be periodically checked and resent (with a period of 20
	 * seconds)
	 * 
	 * @param ibi
	 *            IBIURL of the user
	 * @param addrs
	 *            IP address
	 * @param port
	 *            TCP port number
	 * @param udpPort
	 *            UDP port number
	 * @param proxyAddr
	 *            Sysavex Proxy address
	 * @return true if the operation was successful
	 */
	public boolean registerMappingLoop(IBIURL ibi, Vector addrs, int port, int udpPort, String proxyAddr)
			throws MalformedIbiurlException, InvalidParameterException {
		if (ibi == null || (ibi.isValidIbiurl() == false))
			throw new MalformedIbiurlException();
		String ibiStr = ibi.toString();

		if (addrs == null || port < 0) {
			if (Log.DEBUG_MODE)
				LOG.error("ERROR, invalid addr parameters");
			throw new InvalidParameterException();
		}
		if (proxyAddr == null) {
			if (Log.DEBUG_MODE)
				LOG.error("ERROR, invalid proxy parameters");
			throw new InvalidParameterException();
		}

		if (Log.DEBUG_MODE)
			LOG.info("register mapping loop for user " + ibi.getUserid() + " term " + ibi.getTermid() + " app " + ibi.getAppid() + " proxy "
					+ proxyAddr + " port " + port);
		for (int x = 0; x < addrs.size(); x++) {
			String addr = (String) addrs.elementAt(x);
			if (Log.DEBUG_MODE)
				LOG.info("   - addr " + addr);
		}

		boolean ok = false;

		// Held across the network registration so the timer cannot resend a stale entry while it
		// is being replaced. Every earlier entry with the same IBIURL string is removed, so the
		// loop keeps at most one entry per IBIURL.
		synchronized (loopVector) {
			// get rid of previous registration (if any)
			for (int x = 0; x < loopVector.size(); x++) {
				ResolvInfo info = (ResolvInfo) loopVector.elementAt(x);
				if (ibiStr.equals(info.getIbiurlStr())) {
					if (Log.DEBUG_MODE)
						LOG.info(" - previous registration removed");
					loopVector.removeElementAt(x);
					x--;
				}
			}

			String ibiurlStr = ibiStr;

			if (Log.DEBUG_MODE)
				LOG.debug(" - loop register for uid " + ibiurlStr);

			ResolvInfo info = new ResolvInfo();
			info.setVersion(System.currentTimeMillis());
			info.setIpaddresses(addrs);
			info.setPort(port);
			info.setUdpPort(udpPort);
			info.setProxyAddress(proxyAddr);
			info.setIbiurlStr(ibiurlStr);
			// run() reuses this stored timeout on every resend.
			info.setTimeout(DiscoveryConstants.TIMEOUT_REFRESH_OUTDATED);

			ResourceDescription request = createNamingResource(ibiurlStr, addrs, port, udpPort, proxyAddr);

			if (request != null) {
				String resuid = "";
				try {
					resuid = sdmgr.registerResource(DiscoveryConstants.NAMING_STORE_NAME, request, DiscoveryConstants.TIMEOUT_REFRESH_OUTDATED, defaultScopeMode);

					if ((resuid != null) && (resuid.equals(ibiurlStr))) {
						if (Log.DEBUG_MODE)
							LOG.trace(" - res registered " + resuid);
						// Added only on success, so a mapping whose first registration fails is
						// not retried by the timer. The caller must call this method again.
						loopVector.addElement(info);

						ok = true;
						if (Log.DEBUG_MODE)
							LOG.info(" - register loop ok");
					} else {
						ok = false;
						if (Log.DEBUG_MODE)
							LOG.error(" - 3 failed to register naming resource " + resuid);
					}
				} catch (IOException e) {
					ok = false;
					if (Log.DEBUG_MODE)
						LOG.error(" - 4 failed to register naming resource " + resuid);
				}
			} else {
				if (Log.DEBUG_MODE)
					LOG.error(" - failed to create naming resource");
			}
		}

		if (Log.DEBUG_MODE)
			if (ok == false)
				LOG.info(" - register failed");

		return ok;
	}

	/**
	 * <br>
	 * This function clear the mapping between the IBIURL and the IP address
	 * provided in local resolution records. It also stop the periodic check and
	 * resend of the mapping (if it previously existed).
	 * 
	 * 
	 * @param ibi
	 *            IBIURL of the user
	 * @return true if the operation was successful
	 */
	public boolean unregisterDestination(IBIURL ibi) throws MalformedIbiurlException {
		if (ibi == null || (ibi.isValidIbiurl() == false))
			throw new MalformedIbiurlException();
		String ibiStr = ibi.toString();

		// Remove the entry from the loop before unregistering. Otherwise a timer round running in
		// between could register the mapping again right after it was removed.
		synchronized (loopVector) {
			for (int x = 0; x < loopVector.size(); x++) {
				ResolvInfo info = (ResolvInfo) loopVector.elementAt(x);
				if (ibiStr.equals(info.getIbiurlStr())) {
					loopVector.removeElementAt(x);
					x--;
				}
			}
		}
		try {
			// Unregistration always uses scope 6, whatever scope the mapping was registered with.
			// An IOException is reported as false, after the loop entry has already been removed.
			return (sdmgr.unregisterResource(DiscoveryConstants.NAMING_STORE_NAME, ibi.toString(), 6));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * <br>
	 * This function returns the IP addresses, port and proxy mapped for a
	 * specific IBIURL. If useCache is true then it first searches with the
	 * cache scope and only if there are no mapping it will use the default
	 * scope discovery operation.
	 * 
	 * @param ibi
	 *            IBIURL of the user
	 * @param timeout
	 *            maximum timeout for searching operation
	 * @param useCache
	 *            true to first search with the cache scope
	 * @return ResolvInfo the current resolution mapping information or null if
	 *         it is not found
	 */
	public ResolvInfo solveDestination(IBIURL ibi, int timeout, boolean useCache) throws MalformedIbiurlException {
		if (ibi == null || ibi.isValidIbiurl() == false)
			throw new MalformedIbiurlException();

		String ibiStr = ibi.toString();

		if (Log.DEBUG_MODE)
			LOG.trace("solve destination mapping for uid " + ibiStr);
		// Returns null when nothing matches in either scope.
		ResolvInfo info = discoverIBIURL(ibiStr, timeout, useCache);
		if (info != null) {
			if (Log.DEBUG_MODE)
				LOG.debug(" - resolved " + ibiStr + " as ");
			if (Log.DEBUG_MODE)
				LOG.debug("   - " + info.getProxyAddress() + " tcp port:" + info.getPort() + ", udp port:" + info.getUdpPort());
			for (int x = 0; x < info.getIpaddresses().size(); x++) {
				String addr = (String) info.getIpaddresses().elementAt(x);
				if (Log.DEBUG_MODE)
					LOG.debug("   - addr " + addr);
			}
			return info;
		} else {
			if (Log.DEBUG_MODE)
				LOG.trace(" - could not find in local store/network");
			return info;
		}

	}

	/**
	 * <br>
	 * This function returns the IP addresses, port mapped for a specific IBIURL.
	 * It first searches with the cache scope and only if there are no mapping
	 * it will use the default scope discovery operation.
	 * 
	 * @param ibiurl
	 *            IBIURL of the user
	 * @return ResolvInfo the current resolution mapping information or null if
	 *         it is not found
	 */
	public ResolvInfo solveDestination(IBIURL ibiurl) throws MalformedIbiurlException {
		// search with a timeout in seconds
		int timeout = DiscoveryConstants.SD_TIMEOUT_MEDIUM;

		if (Log.DEBUG_MODE)
			LOG.trace("resolve ibiurl " + ibiurl);

		ResolvInfo resolvInfo = null;
		try {
			resolvInfo = solveDestination(ibiurl, timeout, true);
		} catch (MalformedIbiurlException e) {
			return null;
		}
		if (resolvInfo == null) {
			if (Log.DEBUG_MODE)
				LOG.debug("  = could not resolve ibiurl " + ibiurl);
		}
		return resolvInfo;
	}

	/**
	 * <br>
	 * This function returns the IP addresses, port mapped for all registration
	 * that matched the IBIURL containing wildcards. When some field are
	 * wildcards the search will return all registrations that have the same
	 * fields than the non wildcards.
	 * 
	 * @param ibiurl
	 *            IBIURL of the user
	 * @param timeout
	 *            maximum timeout for searching operation
	 * @param useCache
	 *            true to also include the cache scope in the search
	 * @return vector of ResolvInfo with the resolution mapping information
	 */
	public Vector solveMultipleDestinations(IBIURL ibiurl, int timeout, boolean useCache) throws MalformedIbiurlException {
		if (Log.DEBUG_MODE)
			LOG.trace("resolve multiple ibiurl " + ibiurl);

		Vector finalRes = new Vector();
		Vector res = discoverIBIURL(ibiurl, timeout, useCache);
		for (int x = 0; x < res.size(); x++) {
			ResourceDescription tmpDescr = (ResourceDescription) res.elementAt(x);
			Vector addrs = getIPAddressesFromDescription(tmpDescr);
			int port = getPortFromDescription(tmpDescr);
			int udpPort = getUdpPortFromDescription(tmpDescr);
			String proxyAddr = getProxyAddressFromDescription(tmpDescr);
			String newibiurl = getIbiUrlFromDescription(tmpDescr);
			// newInfo cannot return null here, because the helpers never return null for the
			// address list, proxy or IBIURL.
			ResolvInfo tmpResolv = newInfo(newibiurl, addrs, port, udpPort, proxyAddr);
			finalRes.addElement(tmpResolv);
		}
		return finalRes;
	}

	/**
	 * <br>
	 * This function returns the IP addresses, port mapped for all resources that
	 * matches at least one of the provided IBIURL in ibiurls array.
	 * 
	 * @param ibiurls
	 *            array of IBIURLs to be searched at once
	 * @param timeout
	 *            maximum timeout for searching operation
	 * @param useCache
	 *            true to also include the cache scope in the search
	 * @return vector of ResolvInfo with the resolution mapping information
	 */
	public Vector solveMultipleDestinations(IBIURL[] ibiurls, int timeout, boolean useCache) throws MalformedIbiurlException {
		if (Log.DEBUG_MODE)
			LOG.trace("resolve multiple ibiurl " + ibiurls);

		Vector finalRes = new Vector();
		Vector res = discoverIBIURLs(ibiurls, timeout, useCache);
		for (int x = 0; x < res.size(); x++) {
			ResourceDescription tmpDescr = (ResourceDescription) res.elementAt(x);
			Vector addrs = getIPAddressesFromDescription(tmpDescr);
			int port = getPortFromDescription(tmpDescr);
			int udpPort = getUdpPortFromDescription(tmpDescr);
			String proxyAddr = getProxyAddressFromDescription(tmpDescr);
			String newibiurl = getIbiUrlFromDescription(tmpDescr);
			ResolvInfo tmpResolv = newInfo(newibiurl, addrs, port, udpPort, proxyAddr);
			finalRes.addElement(tmpResolv);
		}
		return finalRes;
	}

	/**
	 * <br>
	 * This function terminates the current instance of this manager
	 */
	public synchronized static void terminateInstane() {
		if (singleton == null) {
			return;
		}

		if (Log.DEBUG_MODE)
			LOG.trace("Terminate naming manager...");
		// The timer is cancelled first so no further round resends entries while the list is
		// cleared. Clearing the singleton makes the next getInstance build a fresh manager, which
		// adds the naming store again.
		singleton.cleanerTimer.cancel();

		synchronized (singleton.loopVector) {
			singleton.loopVector.removeAllElements();
		}
		singleton = null;
	}

	/**
	 * Set the address of the remote repository to store resolution information
	 * 
	 * @param repositoryAddress
	 *            IP address of the remote repository
	 * @return true if the operation was successful
	 */
	public boolean setRemoteRepository(String repositoryAddress) {
		try {
			// An IOException from the discovery manager is reported as false.
			sdmgr.setRemoteRepository(repositoryAddress);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Set the username and password to access the remote repository. It also
	 * uses to store resolution information
	 * 
	 * @param userLogin
	 *            username for authentication
	 * @param userPassword
	 *            password for authentication
	 */
	public void setAuthenticationLoginPassword(String userLogin, String userPassword) {
		AuthenticationManager.getInstance().setUserLogin(userLogin);
		AuthenticationManager.getInstance().setUserPassword(userPassword);
	}

	/**
	 * <br>
	 * Periodic task that deals the local mapping registration loop <br>
	 * Call automatically by the scheduler, should not me called by outsiders
	 */
	public void run() {

		try {

			// The lock is held for the whole round, so registerMappingLoop and
			// unregisterDestination wait until every entry has been resent. Removing the entry and
			// then stepping x back keeps the next element from being skipped.
			synchronized (loopVector) {
				for (int x = 0; x < loopVector.size(); x++) {

					ResolvInfo info = (ResolvInfo) loopVector.elementAt(x);
					try {
						ResourceDescription request = createNamingResource(info.getIbiurlStr(), info.getIpaddresses(), info.getPort(), info
								.getUdpPort(), info.getProxyAddress());
						if (request != null) {
							try {
								String resuid = sdmgr.registerResource(DiscoveryConstants.NAMING_STORE_NAME, request, info.getTimeout(), defaultScopeMode);
								if ((resuid != null) && (resuid.equals(info.getIbiurlStr()))) {
									if (Log.DEBUG_MODE)
										LOG.trace(" - loop resource registered " + resuid);
								} else {
									if (Log.DEBUG_MODE)
										LOG.trace("- loop register destination failed " + resuid);
								}
							} catch (IOException e) {
								if (Log.DEBUG_MODE)
									LOG.trace("- loop register destination failed ");
							}
						}
					} catch (MalformedIbiurlException e) {
						loopVector.removeElementAt(x);
						x--;
					} catch (InvalidParameterException e) {
						loopVector.removeElementAt(x);
						x--;
					}
				}
			}

		} catch (Exception ex) {
			if (Log.DEBUG_MODE)
				LOG.error("resolver registration loop ended with error: " + ex.getMessage());
			cleanerTimer.cancel();

		}
		if (Log.DEBUG_MODE) {
			LOG.warn("resolver registration loop ended");
		}
	}

	/**
	 * <br>
	 * Creates a naming resource description from separated values
	 * 
	 * @param ibiurlStr
	 *            string of the IBIURL of the mapping
	 * @param addrs
	 *            vector of IP addresses
	 * @param port
	 *            integer with the TCP control port number
	 * @param udpPort
	 *            integer with the UDP control port number
	 * @param proxyAddr
	 *            string with the IP address of the proxy
	 * @return resource description object with the mapping information
	 */
	private ResourceDescription createNamingResource(String ibiurlStr, Vector addrs, int port, int udpPort, String proxyAddr)
			throws MalformedIbiurlException, InvalidParameterException {
		// The IBIURL is parsed so its fields can fill the service, user, app, path and terminal
		// params. These names must match the ones the get...FromDescription helpers read and the
		// query params built in discoverIBIURLs.
		IBIURL ibi = new IBIURL(ibiurlStr);
		// A null address list is reported as MalformedIbiurlException. run() relies on that to
		// drop the entry.
		if (addrs == null)
			throw new MalformedIbiurlException();

		ResourceDescription descr = new ResourceDescription();
		descr.setResType("address");
		descr.setUID(ibiurlStr);

		Vector params = new Vector();
		// One "ipaddr" param per address, kept in list order. Ports are stored as decimal strings,
		// so port 4000 becomes "4000".
		for (int x = 0; x < addrs.size(); x++) {
			ResourceParam p = new ResourceParam();
			p.setName("ipaddr");
			p.setValue((String) addrs.elementAt(x));
			params.addElement(p);
		}
		ResourceParam tmpParam = new ResourceParam();
		tmpParam.setName("port");
		tmpParam.setValue("" + port);
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("udpport");
		tmpParam.setValue("" + udpPort);
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("proxyaddr");
		tmpParam.setValue(proxyAddr);
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("ibiurl");
		tmpParam.setValue(ibiurlStr);
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("service");
		tmpParam.setValue(ibi.getService());
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("user");
		tmpParam.setValue(ibi.getUserid());
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("app");
		tmpParam.setValue(ibi.getAppid());
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("path");
		tmpParam.setValue(ibi.getPath());
		params.addElement(tmpParam);

		tmpParam = new ResourceParam();
		tmpParam.setName("terminal");
		tmpParam.setValue(ibi.getTermid());
		params.addElement(tmpParam);

		descr.setParams(DiscoveryUtils.toResourceParamArray(params));
		return descr;

	}

	/**
	 * <br>
	 * Internal function to discover/check for IBIURL
	 * 
	 * @param ibiurlStr
	 *            string with the IBIURL to search for
	 * @param timeout
	 *            minimum required timeout
	 * @param useCache
	 *            true to first search with the cache scope
	 * @return resolution information
	 */
	private ResolvInfo discoverIBIURL(String ibiurlStr, int timeout, boolean useCache) throws MalformedIbiurlException {
		int minResult = 1;

		ResourceDescription request = new ResourceDescription();
		request.setResType("address");
		request.setUID(ibiurlStr);

		Vector res = null;

		if (Log.DEBUG_MODE)
			LOG.trace("discoverIBIURL for uid " + ibiurlStr + " (" + request.getUID() + ")");
		// first try with the cache scope
		if (useCache) {
			try {
				// With useCache, the local scope is asked first. Only a null, empty or failed
				// result falls through to defaultScopeMode. forceUpdate passes false, so it always
				// goes straight to the default scope.
				res = sdmgr.discoverResourceWithMinResult(DiscoveryConstants.NAMING_STORE_NAME, request, minResult, timeout, DiscoveryConstants.SDP_SCOPE_LOCAL);
			} catch (IOException e) {
				res = null;
			}
		}

		// then try with the default scope
		if ((res == null) || (res.size() == 0)) {
			try {
				res = sdmgr.discoverResourceWithMinResult(DiscoveryConstants.NAMING_STORE_NAME, request, minResult, timeout, defaultScopeMode);
			} catch (IOException e) {
				res = null;
			}
		}

		if ((res == null) || (res.size() == 0)) {
			return null;
		} else {
			// Only the first match is used, even when the store returns several.
			ResourceDescription tmpDescr = (ResourceDescription) res.elementAt(0);
			Vector addrs = getIPAddressesFromDescription(tmpDescr);
			int port = getPortFromDescription(tmpDescr);
			int udpPort = getUdpPortFromDescription(tmpDescr);
			String proxyAddr = getProxyAddressFromDescription(tmpDescr);
			String finalIbiurl = getIbiUrlFromDescription(tmpDescr);
			return newInfo(finalIbiurl, addrs, port, udpPort, proxyAddr);
		}
	}

	/**
	 * <br>
	 * Internal function to discover/check for IBIURL
	 * 
	 * @param ibiurl
	 *            IBIURL to search for
	 * @param timeout
	 *            minimum required timeout
	 * @param useCache
	 *            true to also include the cache scope in the search
	 * @return resolution information
	 */
	private Vector discoverIBIURL(IBIURL ibiurl, int timeout, boolean useCache) throws MalformedIbiurlException {
		// A null IBIURL gives an empty result without any discovery call.
		if (ibiurl == null)
			return new Vector();
		IBIURL[] ibis = new IBIURL[1];
		ibis[0] = ibiurl;
		return discoverIBIURLs(ibis, timeout, useCache);
	}

	/**
	 * <br>
	 * Internal function to discover/check for multiple IBIURLs at once
	 * 
	 * @param ibiurls
	 *            array of IBIURLs to search for
	 * @param timeout
	 *            minimum required timeout
	 * @param useCache
	 *            true to also include the cache scope in the search
	 * @return resolution information
	 */
	private Vector discoverIBIURLs(IBIURL[] ibiurls, int timeout, boolean useCache) throws MalformedIbiurlException {
		ResourceDescription[] requests = new ResourceDescription[ibiurls.length];
		for (int i = 0; i < ibiurls.length; i++) {
			IBIURL ibi = ibiurls[i];

			ResourceDescription request = new ResourceDescription();

			// A single "*" in any field turns the request into a field query. Only fields that are
			// neither empty nor "*" become match params, so "*" and "" both act as "any". Without
			// a wildcard the lookup is by exact UID.
			if (ibi.getAppid().equals("*") || ibi.getService().equals("*") || ibi.getTermid().equals("*") || ibi.getUserid().equals("*")
					|| ibi.getPath().equals("*")) {
				// create a query

				Vector params = new Vector();
				if (!ibi.getService().equals("") && !ibi.getService().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("service");
					param.setValue(ibi.getService());
					params.addElement(param);
				}
				if (!ibi.getUserid().equals("") && !ibi.getUserid().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("user");
					param.setValue(ibi.getUserid());
					params.addElement(param);
				}
				if (!ibi.getAppid().equals("") && !ibi.getAppid().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("app");
					param.setValue(ibi.getAppid());
					params.addElement(param);
				}
				if (!ibi.getTermid().equals("") && !ibi.getTermid().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("terminal");
					param.setValue(ibi.getTermid());
					params.addElement(param);
				}
				if (!ibi.getPath().equals("") && !ibi.getPath().equals("*")) {
					ResourceParam param = new ResourceParam();
					param.setName("path");
					param.setValue(ibi.getPath());
					params.addElement(param);
				}
				request.setParams(DiscoveryUtils.toResourceParamArray(params));
			} else {
				// the complete insformation is filled, then search for name
				request.setUID(ibi.toString());
			}
			request.setResType("address");
			requests[i] = request;
		}

		Vector res = null;

		if (useCache) {
			try {
				// Adding bit 4 to the scope mask can never exceed 7 while defaultScopeMode stays
				// in 1..7; for example a default of 3 becomes 3 | 4 = 7. The check keeps the
				// default if a wider value ever appears.
				int scope = defaultScopeMode | 4;
				scope = (scope > 7) ? defaultScopeMode : scope;
				// Every request must yield a result, since the minimum result count equals the
				// number of requests. An empty array therefore asks for zero results.
				res = sdmgr.discoverResourceWithMinResult(DiscoveryConstants.NAMING_STORE_NAME, requests, requests.length, timeout, scope);
			} catch (IOException e) {
				if (Log.DEBUG_MODE)
					LOG.debug(e.toString());
			}
		} else {
			try {
				res = sdmgr.discoverResourceWithMinResult(DiscoveryConstants.NAMING_STORE_NAME, requests, requests.length, timeout, defaultScopeMode);
			} catch (IOException e) {
				if (Log.DEBUG_MODE)
					LOG.debug(e.toString());
			}
		}
		// nothing found when the discovery failed
		return res == null ? new Vector() : res;
	}

	/**
	 * <br>
	 * Utility function to retrive IP addresses from a resource description
	 * 
	 * @param descr
	 *            resource description
	 * @return vector containing the IP addresses found
	 */
	private Vector getIPAddressesFromDescription(ResourceDescription descr) {
		Vector res = new Vector();
		ResourceParam[] params = descr.getParams();
		for (int x = 0; x < params.length; x++) {
			ResourceParam param = params[x];
			// All non-null "ipaddr" values are collected in order. The result is an empty vector,
			// never null, when none are present.
			if (param.getName().equals("ipaddr")) {
				String ipStr = param.getValue();
				if (ipStr != null) {
					res.addElement(ipStr);
				}
			}
		}
		return res;
	}

	/**
	 * <br>
	 * Utility function to retrive IP port number from a resource description
	 * 
	 * @param descr
	 *            resource description
	 * @return integer with the port number
	 */
	private int getPortFromDescription(ResourceDescription descr) {
		int port = -1;
		ResourceParam[] params = descr.getParams();
		for (int x = 0; x < params.length; x++) {
			ResourceParam param = params[x];
			if (param.getName().equals("port")) {
				String portStr = param.getValue();
				if (portStr != null) {
					try {
						// The first "port" param with a non-null value decides the result. An
						// unparsable value gives -1 without looking at later params, and a missing
						// one also gives -1.
						port = Integer.parseInt(portStr);
						return port;
					} catch (Exception e) {
						if (Log.DEBUG_MODE)
							LOG.error("Could not parse int for port number" + e.getMessage());
						return -1;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * <br>
	 * Utility function to retrive UDP port number from a resource description
	 * 
	 * @param descr
	 *            resource description
	 * @return integer with the UDP port number
	 */
	private int getUdpPortFromDescription(ResourceDescription descr) {
		int port = -1;
		ResourceParam[] params = descr.getParams();
		for (int x = 0; x < params.length; x++) {
			ResourceParam param = params[x];
			if (param.getName().equals("udpport")) {
				String portStr = param.getValue();
				if (portStr != null) {
					try {
						// Same rule as the TCP port: the first non-null "udpport" wins, and an
						// unparsable or missing value gives -1.
						port = Integer.parseInt(portStr);
						return port;
					} catch (Exception e) {
						if (Log.DEBUG_MODE)
							LOG.error("Could not parse int for UDP port number" + e.getMessage());
						return -1;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * <br>
	 * Utility function to retrive proxy address from a resource description
	 * 
	 * @param descr
	 *            resource description
	 * @return string with the IP address of the proxy
	 */
	private String getProxyAddressFromDescription(ResourceDescription descr) {
		ResourceParam[] params = descr.getParams();
		for (int x = 0; x < params.length; x++) {
			ResourceParam param = params[x];
			if (param.getName().equals("proxyaddr")) {
				String addrStr = param.getValue();
				if (addrStr != null) {
					return addrStr;
				}
			}
		}
		// Returns "" rather than null when no usable "proxyaddr" param exists, so callers and
		// newInfo can rely on a non-null value.
		return "";
	}

	/**
	 * <br>
	 * Utility function to retrive IBIURL from a resource description
	 * 
	 * @param descr
	 *            resource description
	 * @return string with the IBIURL
	 */
	private String getIbiUrlFromDescription(ResourceDescription descr) {
		ResourceParam[] params = descr.getParams();
		for (int x = 0; x < params.length; x++) {
			ResourceParam param = params[x];
			if (param.getName().equals("ibiurl")) {
				String addrStr = param.getValue();
				if (addrStr != null) {
					return addrStr;
				}
			}
		}
		// Returns "" rather than null when no usable "ibiurl" param exists.
		return "";
	}

	/**
	 * <br>
	 * Utility function to create a new ResolvInfo object from separated
	 * parameters
	 * 
	 * @param ibiurlStr
	 *            string with the IBIURL
	 * @param addrs
	 *            vector with the IP addresses
	 * @param port
	 *            integer with the control TCP port number
	 * @param udpPort
	 *            integer with the control UDP port number
	 * @param proxyAddr
	 *            string with the proxy IP address
	 * @return resolution information object
	 */
	private ResolvInfo newInfo(String ibiurlStr, Vector addrs, int port, int udpPort, String proxyAddr) {

		ResolvInfo info;

		// Any null input yields null instead of a partly filled ResolvInfo.
		if (ibiurlStr == null) {
			if (Log.DEBUG_MODE)
				LOG.error("invalid parameters for creating ResolvInfo (ibiurlStr)");
			return null;
		}

		if (addrs == null) {
			if (Log.DEBUG_MODE)
				LOG.error("invalid parameters for creating ResolvInfo (addrs)");
			return null;
		}

		if (proxyAddr == null) {
			if (Log.DEBUG_MODE)
				LOG.error("invalid parameters for creating ResolvInfo (proxyAddr)");
			return null;
		}

		info = new ResolvInfo();
		// The version is the creation time in milliseconds, not a value taken from the store.
		info.setVersion(System.currentTimeMillis());
		info.setIbiurlStr(ibiurlStr);
		info.setIpaddresses(addrs);
		info.setPort(port);
		info.setUdpPort(udpPort);
		info.setProxyAddress(proxyAddr);
		return info;
	}

}
