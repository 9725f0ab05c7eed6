package org.sysavex.communication.common;

import java.util.Vector;

import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.communication.proxy.ProxyConnection;
import org.sysavex.communication.proxy.ProxyManager;
import org.sysavex.communication.proxyst.ProxyStManager;
import org.sysavex.communication.socket.SocketManager;
import org.sysavex.communication.udp.DatagramManager;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Class implementing the Communication Manager
 *
 */
public class CommunicationManagerImpl implements CommunicationManager {
	private static final IbiLoggerInterface LOG = Log.getLog(CommunicationManagerImpl.class.getName());

	/**
	 * Created lazily by getInstance and cleared by terminateInstance. The next getInstance then
	 * builds a new table and registers with NetInfoManager again.
	 */
	private static CommunicationManagerImpl instance = null; //The class instance.
	private ActiveConnectionTable connectionsMng;  // The active connection handler
	private NetInfoManager netInfo;  //Network interface manager	
	/**
	 * Static, so it survives terminateInstance. It is read only by the openNewReceiverConnection
	 * overload without a proxy address.
	 */
	private static String defaultProxyAddress = null;
	
	//communication list
	protected Vector receiverList = new Vector();

	/**
	 * Both filters accept socket and datagram. The standard one adds MODE_PROXY and the stream one
	 * MODE_ST_PROXY, so neither proxy kind is accepted by the other family.
	 */
	private final static CommunicationMode STD_MODE_FILTER = new CommunicationMode(new int[] {CommunicationConstants.MODE_SOCKET, CommunicationConstants.MODE_PROXY, CommunicationConstants.MODE_DGRAM});
	private final static CommunicationMode STREAM_MODE_FILTER = new CommunicationMode(new int[] {CommunicationConstants.MODE_SOCKET, CommunicationConstants.MODE_DGRAM,  CommunicationConstants.MODE_ST_PROXY});
	
	/**
	 * Method implementing the singleton of the class.
	 *
	 * @return CommunicationManagerImpl the CommunicationManagerImpl instance.
	 */
	public static synchronized CommunicationManagerImpl getInstance() throws RuntimeFailureException{

		if (instance == null)
			instance = new CommunicationManagerImpl();

		return instance;
	}


	/**
	 * Constructor. Initializes the internal values.
	 */
	private CommunicationManagerImpl() throws RuntimeFailureException{

	if (Log.DEBUG_MODE)
			LOG.debug("Creating communication manager");
		
		connectionsMng = new ActiveConnectionTable();

		//gets the network interface manager and registers for its callbacks
		try{
			// Any failure here becomes a RuntimeFailureException, and no instance is stored, so a
			// later getInstance tries again.
			netInfo = NetInfoManagerImpl.getInstance();
			netInfo.registerCallback(this, "CommMgr");
		}catch(Exception e){
			if (Log.DEBUG_MODE)
				LOG.fatal("Could not load NetInfoManager class "+e.getMessage());

			throw new RuntimeFailureException("Could not load NetInfoManager class "+e.getMessage());
		}

	}

	/**
	 * Method to create a client connection
	 * @param source IBIURL. Source identifier for the communication
	 * @param destinations IBIURL Destination  identifier for the communication
	 * @param options CommunicationOptions. Generic options for the communication
	 * @param listener SenderListener. listener instance.
	 * @return IbiSender the IbiSender instance. It is used for the future communication operations.
	 * @throws ConnectionFailedException
	 */
	public  IbiSender createSender(IBIURL source, IBIURL destinations, CommunicationOptions options, SenderListener listener) throws ConnectionFailedException {
		CommunicationMode cm = options.getCommunicationMode();
		// isSubset is true for an empty mode list, so options with no modes pass this check.
		if (cm.isSubset(CommunicationManagerImpl.STD_MODE_FILTER)) {
			// The single destination is wrapped in a one-element array and built the same way as
			// the multi-destination overload.
			return new IbiSender(listener,new IBIURL[]{destinations},source,options);
		}
		
		throw new ConnectionFailedException("Invalid communication mode!");
	}
	
	/**
	 * Method to create a client connection
	 * @param source IBIURL. Source identifier for the communication
	 * @param destinations IBIURL[] Destinations identifier for the communication
	 * @param options CommunicationOptions. Generic options for the communication
	 * @param listener SenderListener. listener instance.
	 * @return IbiSender the IbiSender instance. It is used for the future communication operations.
	 * @throws ConnectionFailedException
	 */
	public  IbiSender createSender(IBIURL source, IBIURL[] destinations, CommunicationOptions options, SenderListener listener) throws ConnectionFailedException {
		CommunicationMode cm = options.getCommunicationMode();
		if (cm.isSubset(CommunicationManagerImpl.STD_MODE_FILTER)) {
			return new IbiSender(listener,destinations,source,options);
		}
		
		throw new ConnectionFailedException("Invalid communication mode!");
	}

	/**
	 * Method to create a server connection
	 * @param server IBIURL.  Server identifier for the communication
	 * @param options CommunicationOptions. Generic options for the communication
	 * @param proxyAddress String. proxy servlet URL.
	 * @param listener ReceiverListener. listener instance.
	 * @return IbiReceiver the IbiReceiver instance.It is used for the future communication operations
	 * @throws ConnectionFailedException
	 */
	public  IbiReceiver createReceiver(IBIURL server , CommunicationOptions options , String proxyAddress, ReceiverListener listener ) throws ConnectionFailedException {
		CommunicationMode cm = options.getCommunicationMode();
		if (cm.isSubset(CommunicationManagerImpl.STD_MODE_FILTER))
			return new IbiReceiver(listener,server,proxyAddress,options);
					
		throw new ConnectionFailedException("Invalid communication mode!");
	}


	/**
     * Method to create a client connection with stream support
     * @param source IBIURL. Source identifier for the communication
     * @param options communication options. Generic options for the communication
     * @param proxyAddress String. proxy servlet URL.
     * @param listener SenderListener. listener instance.
     * @return IbiStSender the IbiStSender instance.It is used for the future communication operations.
     * @throws ConnectionFailedException
     */
    public IbiStSender createStSender(IBIURL source, CommunicationOptions options, String proxyAddress, SenderListener listener)
    		throws ConnectionFailedException {
		CommunicationMode cm = options.getCommunicationMode();
		if (cm.isSubset(CommunicationManagerImpl.STREAM_MODE_FILTER))
			return new IbiStSender(listener,source, options,proxyAddress);
		
		throw new ConnectionFailedException("Invalid communication mode!");
	}

    /**
	 * Method to create a server connection with stream support
	 * @param server IBIURL.  Server identifier for the communication
	 * @param options communication options. Generic options for the communication
	 * @param proxyAddress String. proxy servlet URL.
	 * @param listener ReceiverListener. listener instance.
	 * @return IbiStReceiver the IbiStReceiver instance.It is used for the future communication operations
	 * @throws ConnectionFailedException
	 */
	public IbiStReceiver createStReceiver(IBIURL server , CommunicationOptions options , String proxyAddress, ReceiverListener listener )  throws ConnectionFailedException {
		CommunicationMode cm = options.getCommunicationMode();
		if (cm.isSubset(CommunicationManagerImpl.STREAM_MODE_FILTER))
			return new IbiStReceiver(listener,server,proxyAddress,options);
		
		throw new ConnectionFailedException("Invalid communication mode!");
	}

	
	/**
	 * Method called when a network interface changes state or address.
	 * @param id String. The network interface id.
	 * @param address String. The new network interface address.
	 */
	public void interfaceChange(String id, String address)
	{
		if (Log.DEBUG_MODE)
			LOG.warn("MOB SUPPORT NOT IMPLEMENTED Interface "+id+" changed to "+address);
	}


	/**
	 * Method called when a network interface goes down.
	 * @param id String. The network interface id.
	 */
	public void interfaceDown(String id)
	{
		if (Log.DEBUG_MODE)
			LOG.warn("MOB SUPPORT NOT IMPLEMENTED Interface "+id+" down");
	}


	/**
	 * Method called when a network interface goes up (restart of existing or new interface)
	 * @param id String. The network interface id.
	 * @param address String. The new network interface address.
	 */
	public void interfaceUp(String id, String address)
	{
		if (Log.DEBUG_MODE)
			LOG.warn("MOB SUPPORT NOT IMPLEMENTED Interface "+id+" up with "+address);
	}

	/**
	 * Affects only receiver connections opened afterwards without an explicit proxy address. A
	 * null value becomes "" in openNewReceiverConnection.
	 */
	public static void setDefaultProxyAddress(String proxyURL) {
		CommunicationManagerImpl.defaultProxyAddress = proxyURL;
	}

	/**
	 * Method to terminate the Communication environment.
	 * It interrupts all the active connections and release the reverved resources
	 */
	public static synchronized void terminateInstance(){

		if (instance == null)
			return;

		// Table connections are terminated before the proxy connections, and the references are
		// dropped last.
		if (instance.connectionsMng != null) //at the terminate moment
			instance.connectionsMng.terminate();

		ProxyConnection.terminateAll();
		instance.connectionsMng = null;
		instance = null;
	}

	/**
	 * Returns null for MODE_UNSET or any unknown code. openNewReceiverConnection calls
	 * startReceiver on the result without a check, so modes must come from a CommunicationMode,
	 * which stores only the four codes handled here.
	 */
	protected static PluginInterface createInterfaceForMode (int mode) {
		if (mode == CommunicationConstants.MODE_SOCKET)
			return new SocketManager();
		else if (mode == CommunicationConstants.MODE_PROXY) 
			return new ProxyManager();
		else if (mode == CommunicationConstants.MODE_ST_PROXY) 
			return new ProxyStManager();
		else if (mode == CommunicationConstants.MODE_DGRAM) {
			return new DatagramManager();
		}
		return null;
	}


	protected IbiReceiver getIbiReceiverFromSourceId(IBIURL sourceId) {
		IbiReceiver ibiRec = null;
		Object rec = null;

		for (int i=0; i< receiverList.size(); i++) {
			rec = receiverList.elementAt(i);
			if (rec != null) {
				ibiRec = (IbiReceiver) rec;
				// sourceId must not be null, because equals is called on it.
				if (sourceId.equals(ibiRec.getSource()))
					return ibiRec;
			}

		}
		return null;
	}

	/**
	 * Method to terminate a sender connection
	 * @param conn the Connection to close
	 * @return int the operation result
	 */
	protected int closeSenderConnection(Connection conn){
		int returnCode = CommunicationConstants.OK;

		if (conn == null)
			return CommunicationConstants.ERR_INVALID_PARAMETER;

		// The connection leaves the table only when terminate reports success. Otherwise it stays
		// registered, yet the result is still OK.
		if (conn.terminate()){
			connectionsMng.deleteConnection(conn.getConnectionId());
		}

		return returnCode;
	}

	/**
	 * Method to terminate a receiver connection
	 * @param conn the connection to close
	 * @return int the operation result
	 */
	protected int closeReceiverConnection(Connection conn){
		int returnCode = CommunicationConstants.OK;
		NamingManager namingResolver = null;
		
		try {
			// The naming manager is fetched before the null check, so a null conn still yields
			// ERR_INVALID_PARAMETER.
			namingResolver = NamingManagerImpl.getInstance();

			if (conn == null)
				return CommunicationConstants.ERR_INVALID_PARAMETER;

			if (conn.terminate()){
				// The source mapping is unregistered before the table entry is removed. A
				// MalformedIbiurlException here returns ERR_INVALID_PARAMETER and leaves the
				// connection in the table.
				namingResolver.unregisterDestination(conn.getSourceId());
				connectionsMng.deleteConnection(conn.getConnectionId());
			}
		} catch (MalformedIbiurlException e) {
			returnCode = CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		return returnCode;
	}

	/**
	 * Method to add new destinations to an existing connection
	 * @param conn the connection to use
	 * @param destinationsId the destinations to add
	 * @param options the options of the connection
	 * @return int. The operation result
	 * @throws ConnectionFailedException
	 */
	protected int addReceivers(Connection conn, IBIURL[] destinationsId, CommunicationOptions options )
	throws ConnectionFailedException{

		if (conn == null) {
			throw new ConnectionFailedException("Connection is null");
		}
		
		NamingManager namingResolver = NamingManagerImpl.getInstance();
		
		IBIURL destinationId = null;
		Vector resolvInfos = null;


		Vector destinationList = new Vector();
		// Null or invalid destinations are skipped silently. The call fails only when none remain,
		// and a null array throws NullPointerException.
		for (int i=0; i<destinationsId.length; i++) {
			destinationId = destinationsId[i];
			if (destinationId == null ||
				!destinationId.isValidIbiurl()) {
				continue;
			}

			destinationList.addElement(destinationId);
		}

		
		if (destinationList.size() == 0) {
			throw new ConnectionFailedException("Invalid destination ID.");
		}
		

		destinationsId = new IBIURL[destinationList.size()];
		for (int i=0; i<destinationList.size(); i++) {
			destinationsId[i] = (IBIURL)destinationList.elementAt(i);
		}
		
		resolvInfos = null;
		try {
			// A MalformedIbiurlException is ignored and leaves resolvInfos null, which is reported
			// as a failure just below.
			resolvInfos = namingResolver.solveMultipleDestinations(destinationsId,10,true);
		} catch (MalformedIbiurlException e) {
			// this exception has no sense
		}

		if (resolvInfos == null) {
			throw new ConnectionFailedException("  = could not resolve ibiurl "+destinationsId);
		}

		ResolvInfo[] resolvInfosArray = new ResolvInfo[resolvInfos.size()];
		for (int i=0; i<resolvInfos.size(); i++) {
			resolvInfosArray[i] = (ResolvInfo)resolvInfos.elementAt(i);
		}
		
		PluginInterface plug;
		int result = CommunicationConstants.OK;
		
		
		
		
		// the receivers are added through the plugins the connection already has, in its modes
		CommunicationMode realMode = conn.getCommunicationMode();

		// now I can create the new connection if I have the rights destination ID informations
		for (int i=0; i<conn.getPluginInterfacesNumber(); i++){
			
			plug = conn.getPluginInterface(i);
			if (plug.isMulticast())
				result = plug.addMulticastReceivers(resolvInfosArray,options);
			else
				result = plug.addUnicastReceivers(resolvInfosArray,options);
		}

		// With no plugins the connection cannot take receivers, and this throws after the loop has
		// done nothing.
		if (conn.getPluginInterfacesNumber() > 0) {
			// The mode read before the loop is written back after the plugins have run.
			conn.setCommunicationMode(realMode);
			return result;
		}
		else 
			throw new ConnectionFailedException("Could not establish a sender connection to "+destinationsId);
	}

	/**
	 * Method to create a new receiver connection
	 * @param cb	the internal callback manager
	 * @param sourceId the IBIURL of the source
	 * @param options the communication options
	 * @return Connection.  The new incoming connection
	 * @throws ConnectionFailedException
	 */
	protected Connection openNewReceiverConnection(MessageCallback cb,IBIURL sourceId, CommunicationOptions options)
	throws ConnectionFailedException {
		return openNewReceiverConnection(cb,sourceId, CommunicationManagerImpl.defaultProxyAddress, options);
	}

	/**
	 * Method to create a new receiver connection
	 * @param cb	the internal callback manager
	 * @param sourceId the IBIURL of the source
	 * @param proxyAddress the proxy address
	 * @param options the communication options
	 * @return Connection.  The new incoming connection
	 * @throws ConnectionFailedException
	 */
	protected Connection openNewReceiverConnection(MessageCallback cb,IBIURL sourceId, String proxyAddress ,CommunicationOptions options)
	throws ConnectionFailedException {

		int returnCode = CommunicationConstants.ERR_OPERATION_FAILED;
		ResolvInfo resolvInfo = null;
		NamingManager namingResolver = NamingManagerImpl.getInstance();
		CommunicationMode connectionPref = options.getCommunicationMode();

		// Source and preference are validated before the table lookup, so bad input fails without
		// touching the table.
		if (sourceId == null ||
				!sourceId.isValidIbiurl()) {
			throw new ConnectionFailedException("Invalid source ID.");
		}

		if (!connectionPref.isValid()) {
			throw new ConnectionFailedException("Invalid connection preference.");
		}

		if (proxyAddress == null) 
			proxyAddress = "";

		// Only one receiver connection per source id is allowed. A second open throws
		// ConnectionFailedException.
		Connection conn = connectionsMng.getReceiverConnection(sourceId);

		if (conn != null) {
			if (Log.DEBUG_MODE)
				LOG.warn("Connection for ibiurl: "+sourceId.toString()+" already exists! Doing reset!" );

			throw new ConnectionFailedException("Connection already exists!");
		}

		// Ports start at 0 and the timeout is 10 * 1000 = 10000. registerMappingLoop later reads
		// addresses and ports back from the connection's ResolvInfo, after the plugins have
		// started with it.
		resolvInfo = new ResolvInfo();
		resolvInfo.setIbiurlStr(sourceId.toString() );
		resolvInfo.setIpaddresses(netInfo.getNetworkAdresses());
		resolvInfo.setPort(0);
		resolvInfo.setUdpPort(0);
		resolvInfo.setProxyAddress(proxyAddress);
		resolvInfo.setTimeout(10*1000);
		resolvInfo.setVersion(1);

		conn = new Connection();
		conn.setCommunicationRole(CommunicationConstants.ROLE_RECEIVER);
		conn.setPreferredCommunicationMode(connectionPref);
		conn.setSourceId(sourceId);
		conn.initPluginInterfaces();
		conn.setResolvInfo(resolvInfo);
		// The connection and each plugin receive separate clone() results rather than the caller's
		// options object.
		conn.setOptions((CommunicationOptions)options.clone());
		PluginInterface plug  = null;

		// now I want to create the new connection if I have the rights destination ID informations
		int successNum = 0;
		CommunicationMode realMode = new CommunicationMode();
		
		// Every preferred mode is tried in order, and a mode that fails to start is left out
		// without aborting. Example: preference socket, proxy with proxy failing gives a realMode
		// of socket only.
		for (int i=0; i<connectionPref.size(); i++){

			int mode = connectionPref.getMode(i);
			plug = CommunicationManagerImpl.createInterfaceForMode(mode);
			returnCode = plug.startReceiver(cb, conn , (CommunicationOptions)options.clone());
			
			// every technology that starts successfully is kept
			if (returnCode == CommunicationConstants.OK){
				conn.addPluginInterface(plug);
				successNum++;
				realMode.addMode(mode);
			}
		}
		if (successNum > 0) {
			returnCode = CommunicationConstants.OK;
			conn.setCommunicationMode(realMode);
			// The connection enters the table before the naming registration, so
			// closeReceiverConnection can remove it again if registration fails.
			connectionsMng.addConnection(conn);
			
			//register the mapping loop and EC - IBIURL
			ResolvInfo info = conn.getResolvInfo();
			IBIURL ibiurl = null;
			boolean ok  = true;
			try {
				ibiurl = new IBIURL(info.getIbiurlStr());
				
				ok = namingResolver.registerMappingLoop(ibiurl, info.getIpaddresses(), info.getPort(), info.getUdpPort(), info.getProxyAddress());
				// On failure the started plugins are terminated, the mapping is unregistered and
				// the table entry is removed before the exception is thrown.
				if (!ok) {
					// the receivers started for it stop with it
					closeReceiverConnection(conn);
					throw new ConnectionFailedException("Could not register ibiurl "+ibiurl);
				}
				
				return conn;
			} catch (MalformedIbiurlException e) {
				closeReceiverConnection(conn);
				throw new ConnectionFailedException("Could not register malformed ibiurl "+ibiurl);
			} catch (InvalidParameterException e) {
				closeReceiverConnection(conn);
				throw new ConnectionFailedException("Invalid parameter.");
			}
		}

		else 
			throw new ConnectionFailedException("Could not establish a receiver connection on "+sourceId);
	}	

	
}
