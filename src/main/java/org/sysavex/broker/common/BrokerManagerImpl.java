package org.sysavex.broker.common;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.filemanager.FileManager;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

/**
 * An implementation of the broker manager.
 * 
 */
public class BrokerManagerImpl extends ServletConnection implements BrokerManager{

	/** An initialised and configured logger used to log the debug and error
	 * messages associate with this class.
	 */
	final private static IbiLoggerInterface LOG = Log
			.getLog(BrokerManagerImpl.class.getName());

	private static Hashtable instances = null;

	private static final String SYSAVEX_DIR = "Sysavex/", BROKER_DIR = "Sysavex/Broker/";
	private static final String TIME_FILE_NAME = "IbiTopicLatestTopicTime";
	private static final String REG_TAG = "reg", ELEMENT_SEP = "\n",ATTRIBUTE_SEP =":";

	/** These class variables specify the defaults which will be used
	 * when broker manager instances are created.
	 * They should be set before getInstance(...) is used
	 */
	private static String defaultBrokerAddress = null,  defaultProxyAddress=null, defaultDeviceID;

	/** the Notification manager associated with this broker manager
	 **/
	private NotifierManager notifMng;

	/** the last pulled time of each registered topic, keyed by the
	 *  registration ID of the topic.
	 *  <p>
	 *  This list is saved on the device with the file manager.
	 **/	
	private Hashtable topicLastPulledTimeList; 

	/**
	 * Filemanager that allows to get app directory on the device and save every topic time HashList
	 */
	private static FileManager fileManager;
	/**
	 * local directory and file path on the device
	 */
	private String instanceName,instanceBrokerDir,userDir,latesTopicFilePath; 


	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	/// Setup 

	private int brokerStatus =-1;

	/**
	 * Returns the broker manager registered under the given name,
	 * creating it if needed.
	 * @param fileMng the file manager used to store the topic times
	 * @param instanceName the name of the broker manager instance
	 * @return the broker manager, or null if it could not be created
	 */
	public static synchronized BrokerManagerImpl getInstance(FileManager fileMng,String instanceName) {

		// fileManager is only taken on the first call after the map is created. Later fileMng
		// arguments are ignored until terminateInstance resets the map.
		if (instances == null){
			instances = new Hashtable();
			fileManager = fileMng;
		}
		BrokerManagerImpl instance = (BrokerManagerImpl)instances.get(instanceName);

		// A new instance gets status 0 only after its constructor has finished. On failure null is
		// returned and nothing is stored, so the next call tries again.
		if (instance == null) { 
			try{
				instance = new BrokerManagerImpl(instanceName);
				instance.brokerStatus =0;
				instances.put(instanceName,instance); 
			} catch(Exception e)  {
				if (Log.DEBUG_MODE){
					LOG.error(" - unable to start Broker manager (libs? or broker add)");
				}
				if (instance != null){
					instance.brokerStatus =-1;
				}
			}
		}

		return instance;
	}

	/**
	 * Stops all associated processes that required to be done and null
	 * singleton so that another instantiation will re-create a new instance.
	 */
	public static synchronized void terminateInstance() {
		if (Log.DEBUG_MODE) LOG.debug("Terminate broker instance ? ");

		if( instances==null ) {
			if (Log.DEBUG_MODE) LOG.debug(" - broker not started, fail");
			return;
		}
		Enumeration e = instances.elements();
		while (e.hasMoreElements()){
			BrokerManagerImpl instance = (BrokerManagerImpl)e.nextElement();
			// Only instances with a status above 0 have their notifier terminated.
			if (instance.brokerStatus >0 ){
				try  { // a failure here must not stop the other instances from being cleaned up
					if (Log.DEBUG_MODE) LOG.debug("Terminate broker instance");
					instance.notifMng.terminate();
				} catch( Exception ex ) {
					if (Log.DEBUG_MODE) LOG.debug("failed to terminate notification manager ");
					ex.printStackTrace();
				}
			}
			instance.topicLastPulledTimeList = null;
		}
		instances.clear();
		// Nulling the map lets the next getInstance rebuild the instances and take a new file
		// manager.
		instances = null;
	}

	private BrokerManagerImpl(String instanceName){
		// The broker address is taken once here, while getBrokerAddress and the session lookups
		// read defaultBrokerAddress at call time. Changing it after creation therefore makes the
		// two differ.
		super(defaultBrokerAddress);
		this.instanceName = instanceName;

		// For login "u1" and instance "main" the times file is
		// "Sysavex/Broker/u1/main/IbiTopicLatestTopicTime".
		userDir = new StringBuffer(BROKER_DIR).append(AuthenticationManager.getInstance().getCurrentUserLogin()).append("/").toString();
		instanceBrokerDir = new StringBuffer(userDir).append(instanceName).append("/").toString();
		this.latesTopicFilePath = new StringBuffer(this.instanceBrokerDir).append(BrokerManagerImpl.TIME_FILE_NAME).toString();

		topicLastPulledTimeList = new Hashtable();

		// A missing or unreadable times file leaves the list empty or partly filled; construction
		// still succeeds.
		try{
			loadLatestTimes();
		}
		catch (IOException e){
			if (Log.DEBUG_MODE){
				LOG.error("Unable to save latest time topics");
			}
		}

	}



	private void loadNotifMng() throws InvalidParameterException{ 
		// An existing notifier is reused. On failure notifMng is left null and
		// InvalidParameterException is thrown.
		if (notifMng != null){
			return;
		}

		try  {
			if (Log.DEBUG_MODE) LOG.debug("Starting notification manager");
			notifMng = new NotifierManager(this,AuthenticationManager.getInstance().getCurrentUserLogin(),defaultDeviceID); 
			if (Log.DEBUG_MODE) LOG.debug("  - res "+notifMng);
		} catch (Exception e)  {
			if (Log.DEBUG_MODE){
				LOG.error(" - unable to init Notifier manager (libs?)");
			}
			e.printStackTrace();
			notifMng = null;
			throw new InvalidParameterException();
		}

	}

	protected NotifierManager getNotifierMng(){
		if (notifMng == null){
			try{
				loadNotifMng();
			}
			catch (InvalidParameterException e){
				// Callers get null rather than the exception when the notifier cannot be built.
				return null;
			}
		}
		return notifMng;
	}
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////


	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	/// Notification Manager  ///////

	public synchronized boolean startNotification(EventNotificationListener callback){
		// Notifications can only start from status 0, and this method does not change brokerStatus
		// itself.
		if (brokerStatus != 0){
			return false;
		}
		try{
			loadNotifMng();
		}
		catch (InvalidParameterException e){
			return false;
		}
		notifMng.start(callback);
		return true;
	}

	public boolean pauseNotification(){
		// Pausing requires status 3 and resuming requires status 1; within this class those values
		// are only assigned through setBrokerStatus.
		if (brokerStatus !=3){
			return false;
		}
		return notifMng.pause();
	}

	public boolean resumeNotification(){
		if (brokerStatus != 1){
			return false;
		}
		else{
			return notifMng.resume();
		}
	}

	public boolean stopNotification(){
		if (Log.DEBUG_MODE) LOG.debug("Stoping broker notifications ?");
		if (brokerStatus >0){
			// The notifier is dropped so the next startNotification or getNotifierMng builds a
			// fresh one. brokerStatus stays unchanged.
			if (notifMng!=null){
				notifMng.terminate();
				notifMng=null;
			}
			if (Log.DEBUG_MODE) LOG.debug("  - yes");
			return true;
		}
		if (Log.DEBUG_MODE) LOG.debug("  - no");
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	/// Entity creation methods  ///////

	/**
	 * Create an {@link IbiTopic}.
	 *
	 * @return IbiTopic the topic created, or null
	 */
	public IbiTopic createIbiTopic(String topicName, String topicDescritpion){

		// Creation methods return null only when the status is -1.
		if (brokerStatus==-1){
			return null;
		}

		IbiTopic topic = new IbiTopic(topicName, topicDescritpion);
		topic.setBrokerManager(this);
		return topic;
	}


	/**
	 * Create an {@link IbiResource}.
	 *
	 * @return IbiResource the resource created, or null
	 */
	public IbiResource createIbiResource(String resUID, EventDuration eventDuration){

		if (brokerStatus==-1){
			return null;
		}


		IbiResource resEvent = new IbiResource(resUID,eventDuration);

		resEvent.setBrokerManager(this);

		return resEvent;
	}



	/**
	 * Create an {@link IbiTopicEvent}.
	 *
	 * @param eventName the name of the event created
	 * @param eventDesc the description of the event created
	 * @param eventData the content of the event created
	 * @return IbiTopicEvent the event created, or null
	 */
	public IbiTopicEvent createIbiEvent(String eventName, String eventDesc, byte[] eventData){

		if (brokerStatus==-1){
			return null;
		}

		IbiTopicEvent event = new IbiTopicEvent(eventName, eventDesc, eventData);

		event.setBrokerManager(this);

		return event;
	}

	/**
	 * Create an (empty) {@link IbiTopicFilter}.
	 * @return IbiTopicFilter an empty filter, or null
	 */
	public IbiTopicFilter createIbiTopicFilter(){
		if (brokerStatus==-1){
			return null;
		}
		return new IbiTopicFilter();
	}

	/**
	 * Create an (empty) {@link IbiEventFilter}
	 * @return IbiEventFilter an empty filter, or null
	 */
	public IbiEventFilter createIbiEventFilter(){

		if (brokerStatus==-1){
			return null;
		}
		return new IbiEventFilter();

	}

	/**
	 * Get the list of Sysavex topics that match the filter
	 * @return the list of Sysavex topics that match the filter
	 */
	public IbiTopic[] getTopics(IbiTopicFilter filter){

		// Query methods return an empty array, never null, when the status is -1, when no session
		// ID is obtained, or when the reply is not a response with at least one entry.
		if (brokerStatus==-1){
			return new IbiTopic[0];
		}
		//get session id
		String sessionID;
		try{
			sessionID = AuthenticationManager.getInstance().getSessionID(defaultBrokerAddress, new NetworkMessageXml()); 
		}catch (ConnectionFailedException e1){
			return new IbiTopic[0] ;
		}

		String xmlStringFilter = BrokerUtils.createIbiTopicFilterXMLString(filter);


		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("GetTopics");
		request.addPayload("sessionID", sessionID);
		request.addPayload("topicFilter", xmlStringFilter);

		NetworkMessage response = new NetworkMessageXml();
		boolean ok = sendRequest(request, response);
		String timeofRequest = response.getPayload("time"); 

		if (ok && response.getMsgType().equals("MsgTypeResponse") &&  (response.getParameterCount() > 1)){

			IbiTopic [] result = new IbiTopic[response.getParameterCount()-1];


			// Parameter 0 is not a topic, so a response with 4 parameters yields 3 topics in
			// result[0..2]. One entry that fails to load makes the whole call return an empty
			// array.
			for(int i = 1; i < response.getParameterCount(); i++){

				try {
					result[i-1] = BrokerUtils.loadIbiTopicFromXMLString(response.getPayload(i));
					result[i-1].setBrokerManager(this);
					String registrationID = result[i-1].getRegistredID();
					// Only topics without a stored time start from the server's "time" payload;
					// known topics keep their own time.
					if (!this.topicLastPulledTimeList.containsKey(registrationID)){
						this.setTopicLastPulledTime(result[i-1].getRegistredID(), timeofRequest);
					}

				} catch (Exception e) {
					return new IbiTopic[0] ;
				}
			}
			return result;
		}
		return new IbiTopic[0] ;
	}

	/**
	 * Get the list of Sysavex resources that match the filter
	 * @param filter the description the resources have to match
	 * @return the list of Sysavex resources that match the filter
	 */
	public IbiResource[] getResources(ResourceDescription filter){

		if (brokerStatus==-1){
			return new IbiResource[0];
		}
		//get session id
		String sessionID;
		try{
			sessionID = AuthenticationManager.getInstance().getSessionID(defaultBrokerAddress, new NetworkMessageXml()); 
		}catch (ConnectionFailedException e1){
			return  new IbiResource[0];
		}

		String xmlStringFilter = DiscoveryUtils.toXmlString(filter);

		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("GetResources");
		request.addPayload("sessionID", sessionID);
		request.addPayload("resource", xmlStringFilter);

		NetworkMessage response = new NetworkMessageXml();
		boolean ok = sendRequest(request, response);

		if (ok && response.getMsgType().equals("MsgTypeResponse") &&  (response.getParameterCount() > 1)){

			IbiResource [] result = new IbiResource[response.getParameterCount()-1];


			for(int i = 1; i < response.getParameterCount(); i++){

				try {
					result[i-1] = new IbiResource();
					DiscoveryUtils.loadFromXML(result[i-1],response.getPayload(i));
					result[i-1].setBrokerManager(this);
				} catch (Exception e) {
					return new IbiResource[0] ;
				}
			}
			return result;
		}
		return new IbiResource[0] ;
	}




	/**
	 * Get the list of Sysavex topic events that match the filter
	 * @return the list of Sysavex topic events that match the filter
	 */
	public IbiTopicEvent[] getEvents(IbiEventFilter filter){

		if (brokerStatus==-1){
			return new IbiTopicEvent[0];
		}
		//get session id
		String sessionID;
		try{
			sessionID = AuthenticationManager.getInstance().getSessionID(defaultBrokerAddress, new NetworkMessageXml()); 
		}catch (ConnectionFailedException e){
			return new IbiTopicEvent[0];
		}
		String xmlStringFilter = BrokerUtils.createIbiEventFilterXMLString(filter);

		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");

		request.setMsgOperation("GetEvents");
		request.addPayload("sessionID", sessionID);
		request.addPayload("eventFilter", xmlStringFilter);

		NetworkMessage response = new NetworkMessageXml();
		boolean ok = sendRequest(request, response);

		if (ok && response.getMsgType().equals("MsgTypeResponse") &&  (response.getParameterCount() > 1)){

			IbiTopicEvent [] result = new IbiTopicEvent[response.getParameterCount()-1];


			for(int i = 1; i < response.getParameterCount(); i++){
				try {
					result[i-1] = BrokerUtils.loadIbiEventFromXMLString(response.getPayload(i));
					result[i-1].setBrokerManager(this);
				} catch (Exception e){
					return new IbiTopicEvent[0] ;
				}
			}
			return result;
		}
		return new IbiTopicEvent[0] ;
	}

	public String getTopicLastPulledTime(String ibiTopic){
		return (String)(topicLastPulledTimeList.get(ibiTopic));
	}

	protected boolean isTopicRegistred(IbiTopic ibiTopic){
		return topicLastPulledTimeList.containsKey(ibiTopic.getRegistredID());
	}

	public String getBrokerName(){
		return instanceName;
	}

	public int getBrokerStatus(){
		return brokerStatus;
	}

	protected void setBrokerStatus(int status){
		brokerStatus = status;
	}

	public static void setDefaultBrokerAddress(String brokerAddress){
		defaultBrokerAddress = brokerAddress;
	}

	public static void setDefaultProxyAddress(String proxyURL){
		defaultProxyAddress = proxyURL;
	}

	public String getBrokerAddress(){
		return defaultBrokerAddress;
	}


	public static void setDefaultDeviceID(String deviceID){
		defaultDeviceID = deviceID;	
	}

	/**
	 * Set the "latesttime" modified date for the topic, unless the
	 * stored date is already the same or later.
	 * The updated list is saved with the local file manager.
	 *
	 * @param ibiTopicID the registration ID of the topic
	 * @param pulledTime specifies the time of the last recieved info for this topic
	 */
	protected void setTopicLastPulledTime(String ibiTopicID, String pulledTime)
	{

		// The lock keeps the compare, the put and the save together, so the file written reflects
		// the map as updated here.
		synchronized( topicLastPulledTimeList ) {

			if (topicLastPulledTimeList.containsKey(ibiTopicID)){
				String storedTime = (String)(topicLastPulledTimeList.get(ibiTopicID));
				// Times are compared as decimal longs, so both the stored and the new value must
				// parse with Long.parseLong. A time never moves backwards, and an equal time does
				// not rewrite the file.
				if (Long.parseLong(storedTime) >= Long.parseLong(pulledTime)){
					return;
				} else{
					topicLastPulledTimeList.remove(ibiTopicID);
				}
			}

			topicLastPulledTimeList.put(ibiTopicID, pulledTime);
			try{
				saveLatestTimes();
			}
			catch (Exception e){
				if (Log.DEBUG_MODE){
					LOG.error("Unable to save latest time topics");
				}	}
		}
	}

	/**
	 * Remove the data stored associated with the given topic in the 
	 * last time list.
	 * The updated list is saved with the file manager.
	 *
	 * @param ibiTopicID specifies the registration ID of the topic being removed
	 */
	protected void removeTopicLastPulledTime(String ibiTopicID){
		synchronized (topicLastPulledTimeList){
			topicLastPulledTimeList.remove(ibiTopicID);
			try{
				saveLatestTimes();
			}
			catch (Exception e){
				if (Log.DEBUG_MODE){
					LOG.error("Unable to delete topic with the file manager");
				}
			}
		}
	}	

	protected String getUserDevice(){
		return defaultDeviceID;
	}

	/**
	 * Load the last pulled times of the registered topics from the local file,
	 * creating the file and its directories if it does not exist yet.
	 */
	private synchronized void loadLatestTimes() throws IOException{
		// On first use the directory chain is created parent first, then an empty file, and the
		// list stays empty.
		if (!fileManager.existsAppData(latesTopicFilePath)){
			if (!fileManager.isDirectoryAppData(BrokerManagerImpl.SYSAVEX_DIR)){
				fileManager.createDirectoryAppData(BrokerManagerImpl.SYSAVEX_DIR);
			}
			if (!fileManager.isDirectoryAppData(BrokerManagerImpl.BROKER_DIR)){
				fileManager.createDirectoryAppData(BrokerManagerImpl.BROKER_DIR);
			}
			if (!fileManager.isDirectoryAppData(this.userDir)){
				fileManager.createDirectoryAppData(this.userDir);
			}
			if (!fileManager.isDirectoryAppData(this.instanceBrokerDir)){
				fileManager.createDirectoryAppData(this.instanceBrokerDir);
			}
			fileManager.createFileAppData(latesTopicFilePath);
			return;
		}
		// The whole file is read before parsing because each setTopicLastPulledTime call below
		// rewrites this same file. UTF-8 matches the encoding used in saveLatestTimes.
		String data = new String(fileManager.readAppData(latesTopicFilePath),"UTF-8");
		
		// Each stored line has the form "reg:<topicID>:<time>" ending in "\n"; for "reg:42:1700\n"
		// topic "42" gets time "1700". Text after the last "\n" is never parsed, and lines with
		// another tag, an empty tag or an empty topic ID are skipped.
		int elementIndex = data.indexOf(BrokerManagerImpl.ELEMENT_SEP);
		while (elementIndex >=0){
			String element = data.substring(0,elementIndex);
			int attIndex = element.indexOf(BrokerManagerImpl.ATTRIBUTE_SEP);
			if (attIndex > 0 ){
				String tag = element.substring(0,attIndex);
				String topicID ="";
				String latestEventTime;
				if (tag.equals(REG_TAG)){
					element = element.substring(attIndex+BrokerManagerImpl.ATTRIBUTE_SEP.length(),element.length());
					attIndex = element.indexOf(BrokerManagerImpl.ATTRIBUTE_SEP);
					if (attIndex > 0){
						// The topic ID ends at the first ":" after the tag, so IDs must not
						// contain ":", while the time keeps everything after that separator.
						topicID = element.substring(0,attIndex);
						latestEventTime = element.substring(attIndex+BrokerManagerImpl.ATTRIBUTE_SEP.length(),element.length());
						this.setTopicLastPulledTime(topicID, latestEventTime);
					}
				}
			}
			data = data.substring(elementIndex+BrokerManagerImpl.ELEMENT_SEP.length(),data.length());
			elementIndex = data.indexOf(BrokerManagerImpl.ELEMENT_SEP);
		}
	}


	/**
	 * Save the local data concerning the last time data has been pulled from the server for the registered topics.
	 */
	private synchronized void saveLatestTimes() throws IOException{
		StringBuffer data = new StringBuffer();

		Enumeration e = this.topicLastPulledTimeList.keys();
		while (e.hasMoreElements()){

			String topicID = (String)e.nextElement();
			String time = (String)(this.topicLastPulledTimeList.get(topicID));
			data.append(REG_TAG);
			data.append(BrokerManagerImpl.ATTRIBUTE_SEP);
			data.append(topicID);
			data.append(BrokerManagerImpl.ATTRIBUTE_SEP);
			data.append(time);
			data.append(BrokerManagerImpl.ELEMENT_SEP);
		}	
		// The file is replaced whole on every save rather than appended to, so it holds exactly
		// the current map.
		fileManager.deleteAppData(latesTopicFilePath);
		fileManager.createFileAppData(latesTopicFilePath);
		fileManager.writeAppData(latesTopicFilePath, data.toString().getBytes("UTF-8"));
	}
}
