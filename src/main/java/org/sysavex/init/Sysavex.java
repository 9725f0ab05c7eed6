package org.sysavex.init;

import org.sysavex.adaptation.AdaptationManager;
import org.sysavex.broker.common.BrokerManager;
import org.sysavex.communication.auth.AuthenticationInterface;
import org.sysavex.communication.common.CommunicationManager;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.exchange.ExchangeManager;
import org.sysavex.filemanager.FileManager;
import org.sysavex.partnership.PartnershipManager;
import org.sysavex.pim.PimManager;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.security.SecurityInterface;

/**
 * The Sysavex class is the main class for using sysaVex for your application.
 * It supports functionality common to all Sysavex
 * applications, such as starting your sysavex module. Using this object you can
 * access other module for building complete Sysavex application.
 * This interface is used by an integrator to manage a sysavex service's 
 * instance. It provides methods to sysavex's services.
 */
public interface  Sysavex {
		
	/**
	 * Keys read from sysavex.properties by SysavexInit on a start with four parameters.
	 * SysavexInit declares the same names and strings, and inside that class its own copies hide
	 * these, so a key changed here must also be changed there. A non-empty proxy address set
	 * through setProxyURL before start wins over the file, and the result goes to both the
	 * communication and broker managers.
	 */
	public static final String PROXY_URL = "ProxyURL"; 
	/**
	 * A non-empty value set through setRepositoryURL before start wins over the file.
	 */
	public static final String REPOSITORY_URL = "RepositoryURL"; 
	/**
	 * A non-empty value set through setBrokerURL before start wins over the file.
	 */
	public static final String BROKER_URL = "BrokerURL"; 
	/**
	 * The value is a scope name such as SDP_SCOPE_NET_LOCAL, matched exactly and case-sensitively,
	 * and any other name maps to SDP_SCOPE_NET. The file is used only while the discovery scope is
	 * still 0, meaning setDiscoveryScope was not called with a nonzero value.
	 */
	public static final String DISCO_SCOPE = "DiscoScope"; 
	/**
	 * Same rules as the discovery scope: exact scope names, SDP_SCOPE_NET for unknown ones, and
	 * the file is used only while the naming scope is 0.
	 */
	public static final String NAMING_SCOPE = "NamingScope"; 
	/**
	 * Only the exact string TRUE turns debug logging on, so "true" turns it off. Each full start
	 * assigns it to the global Log.DEBUG_MODE.
	 */
	public static final String DEBUG_FLAG = "Debug"; 
	


	/**
	 * Start sysavex module and initialize it
	 * @param parameters an array of objets containing parameters 
	 */
	public boolean start(Object[] parameters);
	/** 
	 * Stop sysavex module and free ressources
	 * 
	 */
	public void terminate();
	/** 
	 * test if iBICCOP is started
	 * @return the return tue if it is the case
	 */
	public boolean isStarted();
	
	
	/**
	 * Get the adaptation service interface
	 * @return the adaptation service interface
	 */
	public AdaptationManager getAdaptationManager();
	
	/**
	 * Get the discovery service interface
	 * @return the discovery service interface
	 */
	public DiscoveryManager getDiscoveryManager();
	
	/**
	 * Get the naming service interface
	 * @return the naming service interface
	 */
	public NamingManager getNamingManager();

	/**
	 * Get the communication interface
	 * @return the communication interface
	 */
	public CommunicationManager getCommunicationManager();
	
	/**
	 * Get the partnership manager interface
	 * @return the partnership manager interface
	 */
	public PartnershipManager getPartnershipManager();
	
	/**
	 * Get the net info manager interface
	 * @return the net info manager interface
	 */
	public NetInfoManager getNetInfoManager();

	/**
	 * Create a new broker manager if necessary and return it
	 * @param deviceName the name of the broker
	 * @return the broker manager interface
	 */
	public BrokerManager getBrokerManager(String deviceName);

	/**
	 * Get the file management interface
	 * @return the file manager interface
	 */
	public FileManager getFileManager();

	/**
	 * Get the data exchange management interface
	 * @return the file exchange manager interface
	 */
	public ExchangeManager getExchangeManager();
	
	/**
	 * Get the pim management interface
	 * @return the pim manager interface
	 */
	public PimManager getPimManager();
	
	/**
	 * Get the security management interface
	 * @return the security manager interface
	 */
	public SecurityInterface getSecurityManager();
	
	/**
	 * Get the authentication management interface
	 * @return the authentication manager interface
	 */
	public AuthenticationInterface getAuthenticationManager();

	/**
	 * get URL of the http proxy
	 * @return the url of the http proxy
	 */
	public String getProxyURL();
	
	/**
	 * set the proxy url for all remote connection using http protocol
	 * @param proxyURL the url of the http proxy
	 * @return the http proxy url is modified it return false if sysaVex is started
	 */
	public boolean setProxyURL(String proxyURL);

	/**
	 * return the url of the repository
	 * @return the url
	 */
	public String getRepositoryURL();
	
	/**
	 * set the url of the repository
	 * @param repositoryURL the url of the repository
	 * @return the url is set false if sysaVex is started
	 */
	public boolean setRepositoryURL(String repositoryURL);

	/**
	 * return the url of the broker used
	 * @return the url of thr broker
	 */
	public String getBrokerURL();
	
	/**
	 * set the  default url of the broker to use
	 * @param brokerURL the url of the broker
	 * @return the url is set false if sysaVex is started
	 */
	public boolean setBrokerURL(String brokerURL);
	
	/**
	 * Get the scope used by the discovery service
	 * @return the disco scope
	 */
	public int getDiscoveryScope();
	
	/**
	 * set the scope used by the discovery
	 * @param scope the scope is an integer flag indicating wich kind of 
	 * element it is possible to discover same of these value are define in the 
	 * discovery api
	 * @return the disco scope is set to the new value false if sysaVex is started
	 */
	public boolean setDiscoveryScope(int scope);

	/**
	 * Get the scope used by the naming service
	 * @return the naming scope
	 */
	public int getNamingScope();
	
	/**
	 * set the scope used by the naming service
	 * @param scope the scope is an integer flag indicating wich kind of 
	 * element it is possible to discover same of these value are define in the 
	 * discovery api
	 * @return the naming scope is set to the new value false if sysaVex is started
	 */
	public boolean setNamingScope(int scope);
}
