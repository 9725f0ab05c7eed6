/*
 * Implements the Sysavex entry point as a lazily created singleton that configures a set of
 * manager singletons and then hands them out. start stores the Android context in IContext and,
 * when given four parameters, also reads the properties asset, points the security manager at a
 * keystore and CA certificate, sets login credentials, and pushes URLs, scopes, database path and
 * device ID into static defaults of the manager classes. Setters may change configuration only
 * before start, and readProperties fills in URL, database and scope values only while they are
 * still null, empty or zero. Getters return null until a full start succeeds, except the file and
 * PIM managers, which need only the minimal one-parameter start; terminate shuts the managers down
 * and drops the singleton.
 */
package org.sysavex.init;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import android.content.res.Resources.NotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;

import org.sysavex.adaptation.AdaptationManager;
import org.sysavex.adaptation.AdaptationManagerImpl;
import org.sysavex.broker.common.BrokerManager;
import org.sysavex.broker.common.BrokerManagerImpl;
import org.sysavex.communication.auth.AuthenticationInterface;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationManager;
import org.sysavex.communication.common.CommunicationManagerImpl;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.communication.servicestub.SysavexServiceStub;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.exchange.ExchangeManager;
import org.sysavex.exchange.ExchangeManagerImpl;
import org.sysavex.filemanager.FileManager;
import org.sysavex.filemanager.FileManagerImpl;
import org.sysavex.partnership.PartnershipManager;
import org.sysavex.partnership.PersistencyStorage;
import org.sysavex.partnership.data.PartnershipManagerImpl;
import org.sysavex.pim.PimManager;
import org.sysavex.pim.PimManagerImpl;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.security.Certificate;
import org.sysavex.security.SysavexSecurityException;
import org.sysavex.security.SecurityInterface;
import org.sysavex.utils.IContext;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public final class SysavexInit implements Sysavex {
	private static final IbiLoggerInterface LOG = Log.getLog(SysavexInit.class.getName());
	
	/**
	 * Key under which start stores the Android Context in IContext.
	 */
	public static final String ANDROID_CONTEXT = "ANDROID_CONTEXT";
	
	/**
	 * Asset name that readProperties loads when propConfFileURL is null; it is public and
	 * non-final, so an assignment made before start changes which asset is read.
	 */
	public static String DEFAULT_PROPERY_CONF_FILE = "sysavex.properties";
	/**
	 * Asset whose whole text start imports as a certificate and adds as a root certificate.
	 */
	public static String DEFAULT_IBICCOP_CA_CERT_FILE = "ibicoopcacert.crt";
	/**
	 * When non-null, readProperties loads from this URL instead of the asset; nothing in this
	 * class assigns it.
	 */
	private static URL propConfFileURL = null;

	/**
	 * Keys looked up in the properties file; PARTNERSHIP_DB and KEYSTORE_PASSWORD exist only in
	 * this class, not in the Sysavex interface.
	 */
	public static final String PROXY_URL = "ProxyURL";
	public static final String REPOSITORY_URL = "RepositoryURL";
	public static final String BROKER_URL = "BrokerURL";
	public static final String DISCO_SCOPE = "DiscoScope";
	public static final String NAMING_SCOPE = "NamingScope";
	public static final String PARTNERSHIP_DB = "PartnershipDBName";
	public static final String KEYSTORE_PASSWORD = "KeystorePassword";
	public static final String DEBUG_FLAG = "Debug";

	/**
	 * Cleared by terminate, so the next getInstance call builds a fresh, unconfigured object.
	 */
	private static SysavexInit instance = null;

	/**
	 * A null or empty value here means readProperties takes the value from the properties file.
	 */
	private String proxyURL = null;
	private String repositoryURL = null;
	private String brokerURL = null;
	private String partnershipDBName = null;
	private String keystorePassword = null;
	/**
	 * Zero means unset for both scopes, so readProperties replaces it with the configured scope.
	 */
	private int discoveryScope;
	private int namingScope;
	private String deviceID = null;

	/**
	 * isMinimalStarted becomes true once the Android context is stored, while isStarted becomes
	 * true only at the end of a full four-parameter start.
	 */
	private boolean isStarted = false;
	private boolean isMinimalStarted = false;

	/**
	 * Synchronized so that concurrent first calls share one object; if the constructor throws,
	 * null is returned and the next call tries again.
	 */
	public static synchronized SysavexInit getInstance() {
		if (instance == null) {
			try {
				instance = new SysavexInit();
			} catch (Exception e) {
				instance = null;
			}
		}
		return instance;
	}

	private SysavexInit() throws FileNotFoundException, IOException {

	}

	/**
	 * Returns false when already started, when the array length is neither 1 nor 4, when the
	 * context is null, or when the properties cannot be read. For example {ctx} gives a minimal
	 * start, and {ctx, login, password, deviceId} gives a full one.
	 */
	@Override
	public boolean start(Object[] parameters) {
		if (isStarted) {
			if(Log.DEBUG_MODE)LOG.warn("Sysavex already started");
			return false;
		}
		if (parameters.length != 4 && parameters.length!=1) {
			return false;
		}
		//android context
		Context androidCtxt = (Context) parameters[0];
		if(androidCtxt==null){
			if(Log.DEBUG_MODE) LOG.error("ERROR android activity is null");
			return false;
		}
		
		// IContext is initialised before the context is put into it.
		IContext.init();
		IContext.put(ANDROID_CONTEXT, androidCtxt);
		// Set before the one-parameter return so the file and PIM getters work after a minimal
		// start; a later four-parameter call is still accepted because isStarted stays false.
		isMinimalStarted=true;
		
		//only the android context was given: minimal start
		if (parameters.length == 1) {
			return true;
		}
		
		//parameters
		String login = (String) parameters[1];  
		String password = (String) parameters[2];
		deviceID = (String)parameters[3];
        // The default locale's language code, for example "fr", is handed to the service stub for
        // its requests.
        String currentLanguage = Locale.getDefault().getLanguage();
        if(Log.DEBUG_MODE)LOG.error("Device langage is "+currentLanguage);
        SysavexServiceStub.setRequestLanguage(currentLanguage);
		
		
		//read properties from sysavex properties
		try {
			// Must run before the security and manager setup below, because the keystore password,
			// database name, URLs and scopes all come from it. A failure returns false, but
			// isMinimalStarted stays true.
			this.readProperties(androidCtxt);
		}catch (NotFoundException e) {
			if (Log.DEBUG_MODE)
				LOG.fatal("Could not find sysavex properties resource.");
			return false;
		} catch (IOException e) {
			if (Log.DEBUG_MODE)
				LOG.fatal("Could not read sysavex properties resource.");
			return false;
		}
		
		//security manager
		org.sysavex.security.SecurityManager secMgr = org.sysavex.security.SecurityManager.getInstance();
		// Both the keystore and the partnership database live under this external files directory.
		File extDir = androidCtxt.getExternalFilesDir(null);
		String homeDir = extDir.getAbsolutePath();
		//the keystore is kept in the external files directory
		//and is called sysavex.ks
		secMgr.setKeystoreInfo(homeDir, ConfigInfo.KEYSTORE_NAME, keystorePassword, ConfigInfo.ksRootCertif);
		
		//add certificate authority
	    Resources resources = androidCtxt.getResources();
		AssetManager assetManager = resources.getAssets();
		String cacertstring = "";
		try {
			InputStream cacertis = assetManager.open(DEFAULT_IBICCOP_CA_CERT_FILE);
	     	// The "\\A" delimiter matches only the start of input, so next() returns the whole
	     	// stream as one token.
	     	Scanner scan = new Scanner(cacertis, "UTF-8").useDelimiter("\\A");
	    	cacertstring=scan.next();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    Certificate cacert;
		try {
			// A SysavexSecurityException here is ignored, and start continues without adding the
			// root certificate.
			cacert = secMgr.importCertificate(cacertstring);
			secMgr.addRootCertificate(cacert);
		} catch (SysavexSecurityException e1) {
		}
		
		// Authentication uses the login and password from the parameters rather than a
		// certificate.
		AuthenticationManager.getInstance().setUseCertificate(false);
		AuthenticationManager.getInstance().setUserLogin(login);
		AuthenticationManager.getInstance().setUserPassword(password);

		//partnership
		String dbFileName = homeDir + "/Sysavex/System/"	+ partnershipDBName;
		PersistencyStorage.setDatabaseName(dbFileName);
		
		//initialise disco and communication
		DiscoveryManagerImpl.setDefaultRemoteRepository(repositoryURL);
		DiscoveryManagerImpl.setDefaultScopeMode(discoveryScope);
		NamingManagerImpl.setDefaultScopeMode(namingScope);
		
		CommunicationManagerImpl.setDefaultProxyAddress(proxyURL);
		BrokerManagerImpl.setDefaultBrokerAddress(brokerURL);
		BrokerManagerImpl.setDefaultProxyAddress(proxyURL);

		// isStarted is set last, so every getter still returns null if any earlier step returned
		// false.
		BrokerManagerImpl.setDefaultDeviceID(deviceID);
		isStarted = true;
		return true;
	}

	/**
	 * Does nothing unless fully started. An exception from any manager skips the remaining
	 * shutdowns, but the singleton is still cleared and isStarted reset.
	 */
	@Override
	public void terminate() {
		if(!isStarted){
			return;
		}
		try {
			FileManagerImpl.terminateInstance();
			ExchangeManagerImpl.terminateInstance();

			PartnershipManagerImpl.terminateInstance();
			AdaptationManagerImpl.terminateInstance();

			AuthenticationManager.terminateInstance();
			
			BrokerManagerImpl.terminateInstance();
			CommunicationManagerImpl.terminateInstance();
			NamingManagerImpl.terminateInstane();
			DiscoveryManagerImpl.terminateInstance();
	
			NetInfoManagerImpl.terminateInstance();
			
			org.sysavex.security.SecurityManager.terminateInstace();
			
		} catch (Exception e) {
			LOG.error("Could not stop sysavex managers properly");
			e.printStackTrace();
		}
		// This object keeps its configuration fields, but getInstance and SysavexLoader.load will
		// hand out a new object from now on.
		instance = null;
		isStarted = false;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Like most getters below, this returns null until a full start has completed.
	 */
	@Override
	public DiscoveryManager getDiscoveryManager() {
		if (isStarted) {
			return DiscoveryManagerImpl.getInstance();
		}
		return null;
	}

	@Override
	public NamingManager getNamingManager() {
		if (isStarted) {
			return NamingManagerImpl.getInstance();
		}
		return null;
	}

	@Override
	public SecurityInterface getSecurityManager() {
		if (isStarted) {
			return org.sysavex.security.SecurityManager.getInstance();
		}
		return null;
	}
	
	@Override
	public AuthenticationInterface getAuthenticationManager() {
		if (isStarted) {
			return AuthenticationManager.getInstance();
		}
		return null;
	}
	
	/**
	 * A RuntimeFailureException thrown while obtaining the instance is turned into a null result.
	 */
	@Override
	public CommunicationManager getCommunicationManager() {
		if (isStarted) {
			try {
				return CommunicationManagerImpl.getInstance();
			} catch (RuntimeFailureException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public PartnershipManager getPartnershipManager() {
		if (isStarted) {
			return PartnershipManagerImpl.getInstance();
		}
		return null;
	}

	@Override
	public NetInfoManager getNetInfoManager() {
		if (isStarted) {
			return NetInfoManagerImpl.getInstance();
		}
		return null;
	}
	
	/**
	 * The broker is created with the file manager, which is available here because a full start
	 * implies a minimal one.
	 */
	@Override
	public BrokerManager getBrokerManager(String brokerName) {
		if (isStarted) {
			return BrokerManagerImpl.getInstance(getFileManager(), brokerName);
		}
		return null;
	}
	
	/**
	 * Needs only the minimal start, so it works after start was called with just the Android
	 * context.
	 */
	@Override
	public FileManager getFileManager() {
		if (isMinimalStarted) {
			return FileManagerImpl.getInstance();
		}
		return null;
	}
	
	@Override
	public ExchangeManager getExchangeManager() {
		if (isStarted) {
			return ExchangeManagerImpl.getInstance(getFileManager());
		}
		return null;
	}
	
	@Override
	public AdaptationManager getAdaptationManager() {
		if (isStarted) {
			return AdaptationManagerImpl.getInstance();
		}
		return null;
	}
	
	/**
	 * Like getFileManager, this needs only the minimal start.
	 */
	@Override
	public PimManager getPimManager() {
		if (isMinimalStarted) {
			return PimManagerImpl.getInstance();
		}
		return null;
	}

	@Override
	public String getProxyURL() {
		return proxyURL;
	}

	/**
	 * Like every setter here, this refuses changes while started and logs an error. A non-empty
	 * value set before start takes priority over the properties file, while null or empty lets the
	 * file decide.
	 */
	@Override
	public boolean setProxyURL(String proxyURL) {
		if (isStarted) {
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		this.proxyURL = proxyURL;
		return true;
	}

	@Override
	public String getRepositoryURL() {
		return repositoryURL;
	}

	@Override
	public boolean setRepositoryURL(String repositoryURL) {
		if (isStarted) {
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		this.repositoryURL = repositoryURL;
		return true;
	}

	@Override
	public String getBrokerURL() {
		return brokerURL;
	}

	@Override
	public boolean setBrokerURL(String brokerURL) {
		if (isStarted) {
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		this.brokerURL = brokerURL;
		return true;
	}

	@Override
	public int getDiscoveryScope() {
		return discoveryScope;
	}

	/**
	 * Setting 0 leaves the scope to the properties file at start.
	 */
	@Override
	public boolean setDiscoveryScope(int discoveryScope) {
		if (isStarted) {
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		this.discoveryScope = discoveryScope;
		return true;
	}

	@Override
	public int getNamingScope() {
		return namingScope;
	}

	@Override
	public boolean setNamingScope(int namingScope) {
		if (isStarted) {
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		this.namingScope = namingScope;
		return true;
	}

	public String getPartnershipDBName() {
		return partnershipDBName;
	}

	/**
	 * Not part of the Sysavex interface; it follows the same before-start rule as the other
	 * setters.
	 */
	public boolean setPartnershipDBName(String partnershipDBName) {
		if (isStarted) {
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		this.partnershipDBName = partnershipDBName;
		return true;
	}

	/**
	 * Loads the properties and fills in only fields that are still unset, except the debug flag
	 * and the keystore password, which are always taken from the file.
	 */
	private void readProperties(Context androidCtxt) throws NotFoundException,
			IOException {
    	Properties confFile = new Properties();
	    Resources resources = androidCtxt.getResources();
		AssetManager assetManager = resources.getAssets();
		if (propConfFileURL == null) {
			confFile.load(assetManager.open(DEFAULT_PROPERY_CONF_FILE));
		} else {
			confFile.load(propConfFileURL.openStream());
		}
		
		// The comparison is exact and case-sensitive, so "true" turns debug mode off.
		Log.DEBUG_MODE =confFile.getProperty(DEBUG_FLAG).equals("TRUE");
		if (proxyURL == null || proxyURL.equals("")) {
			proxyURL = confFile.getProperty(PROXY_URL);
		}
		if (repositoryURL == null || repositoryURL.equals("")) {
			repositoryURL = confFile.getProperty(REPOSITORY_URL);
		}
		if (brokerURL == null || brokerURL.equals("")) {
			brokerURL = confFile.getProperty(BROKER_URL);
		}
		if (partnershipDBName == null || partnershipDBName.equals("")) {
			partnershipDBName = confFile.getProperty(PARTNERSHIP_DB);
		}
		// Always overwritten, since no setter exists for the keystore password.
		keystorePassword = confFile.getProperty(KEYSTORE_PASSWORD);
		// Because 0 means unset, an explicit setDiscoveryScope(0) is still replaced by the
		// configured value.
		if (discoveryScope == 0) {
			discoveryScope = resolveScope(confFile.getProperty(DISCO_SCOPE));
		}
		if (namingScope == 0) {
			namingScope = resolveScope(confFile.getProperty(NAMING_SCOPE));
		}
	}
	
	// maps a scope name to its SDP scope flag value, SDP_SCOPE_NET by default
	private int resolveScope(String scopeStr) {
		// Names must match exactly; for example "sdp_scope_all" falls through to SDP_SCOPE_NET.
		if(scopeStr.equals("SDP_SCOPE_NET_LOCAL")) {
			return DiscoveryManager.SDP_SCOPE_NET_LOCAL;
		}else if(scopeStr.equals("SDP_SCOPE_NET_REMOTE")) {
			return DiscoveryManager.SDP_SCOPE_NET_REMOTE;
		}else if(scopeStr.equals("SDP_SCOPE_NET")) {
			return DiscoveryManager.SDP_SCOPE_NET;
		}else if(scopeStr.equals("SDP_SCOPE_LOCAL")) {
			return DiscoveryManager.SDP_SCOPE_LOCAL;
		}else if(scopeStr.equals("SDP_SCOPE_ALL")) {
			return DiscoveryManager.SDP_SCOPE_ALL;
		}else {
			return DiscoveryManager.SDP_SCOPE_NET;
		}
	}

}
