package org.sysavex.sdp.config;

/**
 * Configuration and utility constants for the Service Discovery Protocol.
 */
public final class DiscoveryConstants {

	/**
	 * Specify if the parser will work with fragmented or fixed length UDP packets.
	 */
	public static final boolean USE_FRAGMENTS = true;

	/**
	 * The minimum value for the timeout of a discovery operation (expressed in seconds).
	 * Packets arrived after this limit are discarded.
	 */
	public static final int SD_TIMEOUT_MIN = 1;
	
	/**
	 * The short value for the timeout of a discovery operation (expressed in seconds).
	 * Packets arrived after this limit are discarded.
	 */
	public static final int SD_TIMEOUT_SHORT = 5;
	
	/**
	 * The medium value for the timeout of a discovery operation (expressed in seconds).
	 * Packets arrived after this limit are discarded.
	 */
	public static final int SD_TIMEOUT_MEDIUM = 10;
	
	/**
	 * The long value for the timeout of a discovery operation (expressed in seconds).
	 * Packets arrived after this limit are discarded.
	 */
	public static final int SD_TIMEOUT_LONG = 30;
	
	/**
	 * The maximum value for the timeout of a discovery operation (expressed in seconds).
	 * Packets arrived after this limit are discarded.
	 */
	public static final int SD_TIMEOUT_MAX = 60;
	
	/**
	 * Default netmask used to define network
	 */
	public static final int SDP_DEFAULT_NETMASK = 0xFFFFFF00;
	
	/**
	 * Default broadcast address used to send messages to
	 */
	public static final String SDP_DEFAULT_BCAST_ADDR = "127.0.0.255";
	
	/**
	 * Default port used to send broadcast messages to
	 */
	public static final int SDP_DEFAULT_BCAST_PORT = 9240;

	/**
	 * Default multicast address used to send messages to
	 */
	public static final String SDP_DEFAULT_MCAST_GROUP = "239.255.255.100";

	/**
	 * Default port used to send multicast messages to
	 */
	public static final int SDP_DEFAULT_MCAST_PORT = 9241;

	/**
	 * Type value associated with device param type
	 */
	public static final String SDP_PARAM_TYPE_DEVICE = "device";

	/**
	 * Type value associated with ipaddr param type
	 */
	public static final String SDP_PARAM_TYPE_IPADDR = "ipaddr";

	/**
	 * Type value associated with name param type
	 */
	public static final String SDP_PARAM_TYPE_NAME = "name";

	/**
	 * Type value associated with network namespace param type
	 */
	public static final String SDP_PARAM_TYPE_NAMESPACE = "ns";

	/**
	 * Type value associated with owner param type
	 */
	public static final String SDP_PARAM_TYPE_OWNER = "owner";

	/**
	 * Type value associated with terminal param type
	 */
	public static final String SDP_PARAM_TYPE_TERMINAL = "terminal";
	
	/**
	 * Type value associated with user param type
	 */
	public static final String SDP_PARAM_TYPE_USER = "user";

	/**
	 * Type value associated with service param type
	 */
	public static final String SDP_PARAM_TYPE_SERVICE = "service";

	/**
	 * Type value associated with application param type
	 */
	public static final String SDP_PARAM_TYPE_APP = "app";

	/**
	 * Type value associated with path param type
	 */
	public static final String SDP_PARAM_TYPE_PATH = "path";

	/**
	 * Type value associated with port param type
	 */
	public static final String SDP_PARAM_TYPE_PORT = "port";

	/**
	 * Type value associated with udpport param type
	 */
	public static final String SDP_PARAM_TYPE_UDPPORT = "udpport";	
	
	/**
	 * Type value associated with profile param type
	 */
	public static final String SDP_PARAM_TYPE_PROFILE = "profile";

	/**
	 * Type value associated with proxyaddr param type
	 */
	public static final String SDP_PARAM_TYPE_PROXYADDR = "proxyaddr";

	/**
	 * Type value associated with ibiurl param type
	 */
	public static final String SDP_PARAM_TYPE_IBIURL = "ibiurl";
		
	/**
	 * Type value associated with uri param type
	 */
	public static final String SDP_PARAM_TYPE_URI = "uri";	
	
	/**
	 * Type value associated with address resource type
	 */
	public static final String SDP_RES_TYPE_ADDRESS = "address";

	/**
	 * Type value associated with device resource type
	 */
	public static final String SDP_RES_TYPE_DEVICE = "device";

	/**
	 * Type value associated with service resource type
	 */
	public static final String SDP_RES_TYPE_SERVICE = "service";
	
	/**
	 * Type value associated with user resource type
	 */
	public static final String SDP_RES_TYPE_USER = "user";

	/**
	 * Local port for UDP
	 */
	public static final int SDP_SCOPE_NET_LOCAL = 1;
	
	/**
	 * Remote port for UDP
	 */
	public static final int SDP_SCOPE_NET_REMOTE = 2;
	
	/**
	 * Ports reachable through UDP
	 */
	public static final int SDP_SCOPE_NET = 3;

	/**
	 * Ports available locally
	 */
	public static final int SDP_SCOPE_LOCAL = 4;
	
	/**
	 * All available ports (Local + NET)
	 */
	public static final int SDP_SCOPE_ALL = 7;
	public static final int NAMING_STORE_CLEANER_DELAY = 20;
	public static final String NAMING_STORE_NAME = "NamingStore";
	public static final int IBIURL_TIMEOUT_REFRESH_DELAY = 20;
	/**
	 * Equal to SD_TIMEOUT_MAX (60).
	 */
	public static final int TIMEOUT_REFRESH_OUTDATED=60;
	public static final int USER_STORE_CLEANER_DELAY = 60;
	public static final String USER_STORE_NAME = "UserStore";
	/**
	 * Evaluates to 10000, a different scale from the small whole-number delays around it.
	 */
	public static final int SDP_DEFAULT_TIMEOUT_DESCR = 10 * 1000;
	public static final int SD_REPLAY_BROADCAST = 1;
	/**
	 * Default broadcast size, 1000.
	 */
	public static final int SDP_DEFAULT_BCAST_SIZE = 1000;
	public static final String MESS_OP_REGISTER = "Register";
	public static final String MESS_OP_DISCOVER = "Discover";
	public static final String MESS_OP_UNREGISTER_OWNER = "UnregisterOwner";
	public static final String MESS_OP_UNREGISTER_SINGLE = "UnregisterSingle";
	
	/**
	 * Empty private constructor used to avoid instances of this utility class
	 */
	private DiscoveryConstants(){
	}
	
}
