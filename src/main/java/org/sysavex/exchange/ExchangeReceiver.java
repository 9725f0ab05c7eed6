/*
 * Receives files pushed by remote senders and answers each request message with a response
 * message. The constructor checks the current user's credentials, starts an IbiReceiver with this
 * object as its listener, and makes sure the home folder exists. A transfer request opens a
 * session keyed by a random ID once the application listener accepts it. Data requests then write
 * numbered blocks in strict order, and a finish or cancel request closes the session and updates
 * the ExchangeTable. The file manager, session table, home folder, options, exchange table and
 * receiver address are static, so every instance shares them.
 */
package org.sysavex.exchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationManagerImpl;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.IbiReceiver;
import org.sysavex.communication.common.ReceiverListener;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.ExchangeManagerException;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.filemanager.FileManager;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * A file exchange receiver.
 */
public class ExchangeReceiver implements ReceiverListener {

	/**
	 * Debug output below is guarded by Log.DEBUG_MODE, so log strings are only built in debug
	 * mode.
	 */
	private static final IbiLoggerInterface LOG = Log.getLog(ExchangeReceiver.class.getName());

	/**
	 * Receiver.
	 */
	private IbiReceiver receiver;

	/**
	 * Exchange receiver listener.
	 */
	private ExchangeReceiverListener listener;

	/**
	 * File manager.
	 */
	private static FileManager fm = null;

	/**
	 * Profile ID.
	 */
	private static final String PROFILEID = "sysavex"; //$NON-NLS-1$

	/** 
	 * Hashtable with the ongoing exchanges.
	 */
	private static Hashtable currentSessions = null;

	/**
	 * Home folder.
	 */
	private static String homeFolder = null;

	/**
	 * Tx/Rx options.
	 */
	private static CommunicationOptions cmoptn = new CommunicationOptions();

	/**
	 * Exchtable manager.
	 */
	private static ExchangeTable exchTable = null;

	/**
	 * Receiver IBI.
	 */
	private static IBIURL receiverIbi = null;
	
	/** parameters of a transfer or data request */
	private static final int REQUEST_PARAMS = 3;
	
	/**
	 * Constructor.
	 * @param recvIbiUrl Receiver IBI.
	 * @param localfm File Manager.
	 * @param commPref Communication preference.
	 * @param homefold Home folder.
	 * @param exTable Exchange table.
	 * @exception RuntimeFailureException
	 * @exception IOException
	 *  
	 */
	public ExchangeReceiver(IBIURL recvIbiUrl, FileManager localfm, CommunicationMode commPref, String homefold, ExchangeTable exTable) throws RuntimeFailureException, IOException {
		// cmoptn is static and is changed in place, so these settings also apply to any other
		// receiver built from it; they must be set before createReceiver reads them.
		cmoptn.setAuthenticated(false);
		cmoptn.setKeepMessages(false);
		cmoptn.setForceNewTunnel(true);
		cmoptn.setCommunicationMode(commPref);
		
		// Checked before the receiver is created, so without a non-empty login and password no
		// receiver is started and no static state except the options is touched.
		if ((AuthenticationManager.getInstance().getCurrentUserLogin() == null)||(AuthenticationManager.getInstance().getCurrentUserPassword() == null)
				||(AuthenticationManager.getInstance().getCurrentUserLogin().equals(""))||(AuthenticationManager.getInstance().getCurrentUserPassword().equals(""))) {
			throw new RuntimeFailureException("User credentials not set for exchange receiver"); //$NON-NLS-1$
		}

		if (Log.DEBUG_MODE) { LOG.debug("initializing exchtable object"); } //$NON-NLS-1$
		exchTable = exTable;

		try {
			if (Log.DEBUG_MODE) {
				LOG.debug("start exchange receiver with credentials " +AuthenticationManager.getInstance().getCurrentUserLogin()); //$NON-NLS-1$
			}
			// start receiver
			this.receiver = CommunicationManagerImpl.getInstance().createReceiver(recvIbiUrl, cmoptn, ExchangeManagerImpl.proxyAddress, this);
		}
		catch (RuntimeFailureException run) {
			// A RuntimeFailureException from createReceiver passes through unchanged, while a
			// ConnectionFailedException is replaced by a new one whose message drops the original
			// cause.
			throw run;
		}
		catch (ConnectionFailedException e) {
			throw new RuntimeFailureException("Failed to start receiver"); //$NON-NLS-1$
		}
		// Each construction replaces the shared session table, so sessions opened through an
		// earlier instance are no longer found by any instance.
		currentSessions = new Hashtable();
		receiverIbi = recvIbiUrl;
		fm = localfm;
		homeFolder = homefold;
		try {
			if(!fm.existsUserContent(homeFolder)) {
				fm.createDirectoryUserContent(homeFolder);
			}
		} catch (IOException e) {
			// no receiver is left started without its folder
			receiver.stop();
			throw e;
		}
	}

	/**
	 * Sets the Receiver listener.
	 * @param lstnr Exchange receiver listener.
	 */
	public void setExchangeReceiverListener(ExchangeReceiverListener lstnr) {
		this.listener = lstnr;
	}

	/**
	 * Gets the Receiver listener.
	 * @return The Exchange receiver listener.
	 */
	public ExchangeReceiverListener getExchangeReceiverListener() {
		return this.listener; 
	}

	/**
	 * Terminates receiver.
	 * @return Boolean value for operation success.
	 */
	public boolean terminateReceiver() {
		// The result is true only when a receiver exists and its stop call returns 0; a missing
		// receiver or any other return code gives false.
		boolean state = true;

		if (this.receiver != null) {
			if (this.receiver.stop() == 0) state = true;
			else state = false;
		} else state = false;
		return state;
	}

	/**
	 * Accepts sender connection.
	 * @param receiver Receiver.
	 * @param sourceId Source ID.
	 * @return Boolean value for operation success.
	 */
	public boolean acceptSenderConnection(IbiReceiver receiver, String sourceId) {
		// Every sender is accepted; filtering happens later, when the listener is asked about each
		// transfer.
		return true;
	}

	/**
	 * Handles connection status.
	 * @param receiver Receiver.
	 * @param statusCode Status code.
	 */
	public void connectionStatus(IbiReceiver receiver, int statusCode) {
	}

	/**
	 * Handles received message data.
	 * @param receiver Receiver.
	 * @param senderId Sender ID.
	 * @param connectionId Connection ID.
	 * @param data Data received.
	 */
	public void receivedMessageData(IbiReceiver receiver, String senderId, int connectionId, DataBuffer data) {
		// not handled in this receiver
	}

	/**
	 * Accepts when free space is at least the announced size, so 100 bytes free and a 100-byte
	 * file is accepted. If the space query throws IOException, the transfer is still accepted.
	 */
	private boolean checkIfAccept(long filesize) {
		try {
			long availspace = fm.getAvailableSizeUserContent();
			if (availspace >= filesize) return true;
			else return false;
		} catch (IOException e) {
			// use default
		}
		return true;
	}

	/**
	 * Handles thje received request.
	 * @param receiver Receiver.
	 * @param senderId Sender ID.
	 * @param connectionId Connection ID.
	 * @param profileId Profile ID.
	 * @param payload The payload of the request.
	 * @return An array of bytes with the response.
	 */
	public synchronized byte[] receivedMessageRequest(IbiReceiver receiver, String senderId, int connectionId, int profileId, byte[] payload) {
		
		// A null payload gets a null reply and the listener is not notified, unlike every other
		// rejected request.
		if(payload == null) {
			return null;
		}
		
		NetworkMessage recvdMsg = NetworkMessageXml.readMessage(payload);
		// now we do the parsing. if fail, return refuse request response.
		try {
			if (Log.DEBUG_MODE) { LOG.debug("received msg"); } //$NON-NLS-1$
			// Only request messages are dispatched. Any other type, and any exception from a
			// handler (for example a NumberFormatException on a non-numeric size or block number),
			// falls through to the abort notice and refuse reply at the end.
			if (recvdMsg.getMsgType().equals(NetworkMessage.MSG_TYPE_REQUEST)) {
				// ok, now we can parse it.
				if (recvdMsg.getMsgOperation().equals(ExchangeConstants.EXCH_TRANSFER_REQUEST)) {
					// A transfer needs file name, size and modification date; a fourth parameter,
					// when present, carries metadata XML.
					if (recvdMsg.getParameterCount() >= REQUEST_PARAMS) {
						return (processTransferRequest(recvdMsg,senderId,connectionId)).encode();
					} else {
						this.listener.exchangeRcvAborted(null);
						return this.getBackRefuseResponse().encode();
					}
				} else if (recvdMsg.getMsgOperation().equals(ExchangeConstants.EXCH_EXCHANGE_DATA)) {
					return (processDataRequest(recvdMsg,senderId,connectionId)).encode();
				} else if (recvdMsg.getMsgOperation().equals(ExchangeConstants.EXCH_TRANSFER_FINISH)) {
					return (processFinishedOperation(recvdMsg,senderId,connectionId)).encode();
				} else if (recvdMsg.getMsgOperation().equals(ExchangeConstants.EXCH_CANCEL_TRANSFER)) {
					return (processCancelRequest(recvdMsg,senderId,connectionId)).encode();
				} else {
					if (Log.DEBUG_MODE) { LOG.debug("unsupported request, abort reception"); } //$NON-NLS-1$
					this.listener.exchangeRcvAborted(null);
					return this.getBackRefuseResponse().encode();
				}
			}
		} catch (Exception e) {
			if (Log.DEBUG_MODE) { LOG.debug(e.getMessage()); }
		}
		this.listener.exchangeRcvAborted(null);
		return this.getBackRefuseResponse().encode();
	}

	/**
	 * Expects exactly three parameters: session ID, block number as decimal text, and the raw
	 * block bytes at index 2.
	 */
	private synchronized NetworkMessage processDataRequest(NetworkMessage recvdMsg,String senderId,int connectionId) throws IOException, ExchangeManagerException {
		if (recvdMsg.getParameterCount() != REQUEST_PARAMS)
			throw new ExchangeManagerException("Malformed request."); //$NON-NLS-1$
		String sessionID = recvdMsg.getPayload(0);
		int blockNumber = (Integer.valueOf(recvdMsg.getPayload(1))).intValue();
		// check sessionID, block id, etc.
		if (!currentSessions.containsKey(sessionID)) {
			this.listener.exchangeRcvAborted(null);
			return this.getBackExchangeResponse(sessionID,blockNumber,ExchangeConstants.EXCH_ERROR_UNKNOWNSESSION,connectionId,senderId);
		} else {
			ExchangeSession recvdSession = (ExchangeSession)currentSessions.get(sessionID);
			// Any data request for a known session sets its status to 1, even one answered with an
			// error below.
			recvdSession.setCurrentStatus(1);
			if (recvdSession.getPreviousBlockSuccess() == false) {
				return this.getBackExchangeResponse(sessionID,blockNumber,ExchangeConstants.EXCH_ERROR_PREVIOUSBLOCKERROR,connectionId,senderId);
			} else {
				// Blocks must arrive strictly in sequence: with lastBlock 4, block 5 is written,
				// while block 5 again or block 7 gets BLOCKSYNC with an abort notice.
				if ((recvdSession.getLastBlock()+1) == blockNumber) {
					// handle file reception
					String filepath = recvdSession.getLocalPath();
					byte[] recvddata = recvdMsg.getPayloadRaw(2);
					if (recvddata != null) {
						// The file was created when the transfer was accepted; if it has gone, the
						// listener is told the reception aborted but the session stays registered.
						if (fm.existsUserContent(filepath)) {
							boolean ok = fm.writeUserContent(filepath, recvddata);
							if (ok) {
								recvdSession.setLastBlock(blockNumber);
								recvdSession.setPreviousBlockSuccess(true);
								this.listener.exchangeBlockReceived(recvdSession);
							} else {
								// The block counter still advances, but the false flag makes the
								// next data request and the finish request answer
								// PREVIOUSBLOCKERROR.
								recvdSession.setLastBlock(blockNumber);
								recvdSession.setPreviousBlockSuccess(false);
							}
						} else {
							this.listener.exchangeRcvAborted(recvdSession);
						}
					}
					// send back block received msg
					return this.getBackExchangeResponse(sessionID,blockNumber,ExchangeConstants.DATA_OK,connectionId,senderId);
				} else {
					this.listener.exchangeRcvAborted(recvdSession);
					return this.getBackExchangeResponse(sessionID,blockNumber,ExchangeConstants.EXCH_ERROR_BLOCKOUTOFSYNC,connectionId,senderId);
				}
			}
		}
	}

	/**
	 * Expects exactly two parameters: session ID and the sender's total block count.
	 */
	private synchronized NetworkMessage processFinishedOperation(NetworkMessage recvdMsg,String senderId, int connectionId) throws IOException, InvalidParameterException, ExchangeManagerException {
		if (Log.DEBUG_MODE) { LOG.debug("received transfer finalization"); } //$NON-NLS-1$
		if (recvdMsg.getParameterCount() != 2)
			throw new ExchangeManagerException("Malformed request."); //$NON-NLS-1$

		String recvdSID = recvdMsg.getPayload(0);
		int totalBlocks = (Integer.valueOf(recvdMsg.getPayload(1))).intValue();
		// check if session exist, block id, etc.
		if(!currentSessions.containsKey(recvdSID)) {
			this.listener.exchangeRcvAborted(null);
			return this.getBackLastExchangeResponse(recvdSID,ExchangeConstants.EXCH_ERROR_UNKNOWNSESSION,connectionId,senderId);
		} else {
			ExchangeSession recvdSession = (ExchangeSession)currentSessions.get(recvdSID);
			if (recvdSession.getPreviousBlockSuccess() == false) {
				this.listener.exchangeRcvAborted(recvdSession);
				return this.getBackLastExchangeResponse(recvdSID,ExchangeConstants.EXCH_ERROR_PREVIOUSBLOCKERROR,connectionId,senderId);
			} else {
				// Success compares the sender's total with the count computed at accept time, not
				// with the last block written.
				if (recvdSession.getTotalNoOfBlocks() == totalBlocks) {
					// The signature is built from the name as the sender sent it, not the local
					// name, so it matches the key recorded when the transfer was accepted.
					String filesignature = ExchangeTable.createFileSignature(recvdSession.getReceivedFilename(),recvdSession.getFilesize(),recvdSession.getModificationDate(),senderId);
					// The table is updated and the session removed before the listener hears of
					// completion, so a listener that looks up the session finds it closed.
					exchTable.transferCompleted(filesignature);
					currentSessions.remove(recvdSID);
					this.listener.exchangeRcvCompleted(recvdSession);
					return this.getBackLastExchangeResponse(recvdSID,ExchangeConstants.DATA_OK,connectionId,senderId);
				} else {
					this.listener.exchangeRcvAborted(recvdSession);
					return this.getBackLastExchangeResponse(recvdSID,ExchangeConstants.EXCH_ERROR_PREVIOUSBLOCKERROR,connectionId,senderId);
				}
			}
		}
	}

	/**
	 * Size and date are parsed with Long.valueOf, so non-numeric text throws and the caller sends
	 * a refuse reply.
	 */
	private NetworkMessage processTransferRequest(NetworkMessage recvdMsg,String senderId,int connectionId) throws InvalidParameterException, IOException, MalformedIbiurlException, ExchangeManagerException {
		String filename = recvdMsg.getPayload(0);
		long filesize = (Long.valueOf(recvdMsg.getPayload(1))).longValue();
		long fileMDate = (Long.valueOf(recvdMsg.getPayload(2))).longValue();
		// Names with a ".." path segment are refused before anything touches the file system.
		if (!staysInHomeFolder(filename)) {
			this.listener.exchangeRcvAborted(null);
			return this.getBackRefuseResponse();
		}
		MetaDataList mdlist = null;
		if (recvdMsg.getParameterCount() > 3) {
			mdlist = new MetaDataList();
			String mdStr = recvdMsg.getPayload(3);
			if (Log.DEBUG_MODE) { LOG.error("load MD transfer from "+mdStr); }  //$NON-NLS-1$
			mdlist.fromXMLString(mdStr);
		}
		
		//now, create and then check if same filesignature is already being transfered or existing file could be used for smart transfer.
		if (Log.DEBUG_MODE) {
			LOG.debug("received transfer request for file "+filename); //$NON-NLS-1$
		}
		String filesignature = ExchangeTable.createFileSignature(filename,filesize,fileMDate,senderId);
		// A non-null result means an earlier transfer with the same name, size, date and sender
		// left a local file. That file is reused for resuming, and the free-space check is
		// skipped.
		String localfilename = exchTable.fileForExistingTransfer(filesignature);
		if (localfilename != null) {
			if (Log.DEBUG_MODE) { LOG.debug("no ongoing transfer, request app listnner"); } //$NON-NLS-1$
			return callAppAndProceedWithTransfer(filename, localfilename,filesize,fileMDate,connectionId,senderId,mdlist);
		} else {
			if (Log.DEBUG_MODE) { LOG.debug("ongoing transfer"); } //$NON-NLS-1$
			if (checkIfAccept(filesize)) {
				if (Log.DEBUG_MODE) { LOG.debug("file exist and transfer accepted"); } //$NON-NLS-1$
				//check if exist, if so, rename file
				String recvdFileName = filename;
				boolean found = false;
				// Paths are formed by plain concatenation of homeFolder and the name, with no
				// separator added.
				if (fm.existsUserContent(homeFolder+filename)) {
					int count = 1;
					// the extension, dot included, is what follows the last dot
					int dot = filename.lastIndexOf('.');
					// With dot > 0 a leading dot is not taken as an extension: "report.pdf"
					// becomes "report-copy1.pdf", ".profile" becomes ".profile-copy1" and "notes"
					// becomes "notes-copy1".
					String onlyfilename = dot > 0 ? filename.substring(0, dot) : filename;
					String extension = dot > 0 ? filename.substring(dot) : "";
					// Counts up from 1 and takes the first free name: if "a-copy1.txt" exists,
					// "a-copy2.txt" is tried next. Not found only if every count below
					// Integer.MAX_VALUE is taken.
					while (!found && count < Integer.MAX_VALUE) {
						String tempfilename = onlyfilename.concat("-copy").concat(Integer.toString(count)).concat(extension);
						if (!fm.existsUserContent(homeFolder+tempfilename)) {
							filename = tempfilename;
							found = true;
						} else count++;
					}
					if (found) {
						//now continue and return from it otherwise abort.
						return callAppAndProceedWithTransfer(recvdFileName, filename,filesize,fileMDate,connectionId,senderId,mdlist);
					} else {
						this.listener.exchangeRcvAborted(null);
						return this.getBackRefuseResponse();
					}
				} else {
					return callAppAndProceedWithTransfer(recvdFileName,filename,filesize,fileMDate,connectionId,senderId,mdlist);
				}
			} else {
				this.listener.exchangeRcvAborted(null);
				return this.getBackRefuseResponse();
			}
		}
	}

	/**
	 * A null name is let through here.
	 */
	private static boolean staysInHomeFolder(String name) {
		if (name == null) return true;
		int len = name.length();
		int start = 0;
		for (int i = 0; i <= len; i++) {
			// Splits at '/' and '\\', and i == len closes the last segment, so a trailing ".." is
			// checked too. "a/../b" and "a/.." give false, while "..a/b" and "a..b" give true,
			// because only a segment that is exactly ".." counts.
			if (i == len || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (i - start == 2 && name.charAt(start) == '.' && name.charAt(start + 1) == '.') {
					return false;
				}
				start = i + 1;
			}
		}
		return true;
	}

	/**
	 * Expects exactly one parameter, the session ID. An unknown ID throws, so the caller sends a
	 * refuse reply and an abort notice with a null session.
	 */
	private NetworkMessage processCancelRequest(NetworkMessage recvdMsg,String senderId,int connectionId) throws IOException, InvalidParameterException, ExchangeManagerException {
		if (Log.DEBUG_MODE) { LOG.debug("received transfer cancel request"); } //$NON-NLS-1$
		if (recvdMsg.getParameterCount() != 1)
			throw new ExchangeManagerException("Malformed request."); //$NON-NLS-1$

		String rcvdsID = recvdMsg.getPayload(0);
		//check session ID, and remove it
		if (!currentSessions.containsKey(rcvdsID))
			throw new ExchangeManagerException("Cancel Request failed"); //$NON-NLS-1$
		else {
			ExchangeSession exsession = (ExchangeSession)currentSessions.get(rcvdsID);
			// Removing the session first means later data or finish requests with this ID are
			// answered UNKNOWNSESSION.
			currentSessions.remove(rcvdsID);
			String fileSignature = ExchangeTable.createFileSignature(exsession.getReceivedFilename(),exsession.getFilesize(),exsession.getModificationDate(),senderId);
			// Clearing the signature from the table stops a later request for the same file from
			// resuming into the deleted partial file.
			exchTable.transferCompleted(fileSignature);
			//to avoid false positive when re transfering this file, delete partial content.
			if (fm.existsUserContent(exsession.getLocalPath())) {
				fm.deleteUserContent(exsession.getLocalPath());
			}
			this.listener.exchangeRcvAborted(exsession);
			//abort File reception
			return this.getBackExchangeResponse(rcvdsID,exsession.getLastBlock(),ExchangeConstants.DATA_OK,connectionId,senderId);
		}
	}

	/**
	 * The operation is always EXCH_TRANSFER_REQUEST, whichever request is being refused.
	 */
	private NetworkMessage getBackRefuseResponse() {
		NetworkMessage newMsg = new NetworkMessageXml();
		newMsg.setMsgType(NetworkMessage.MSG_TYPE_RESPONSE);
		newMsg.setMsgOperation(ExchangeConstants.EXCH_TRANSFER_REQUEST);
		newMsg.addPayload("refuse",ExchangeConstants.REFUSE); //$NON-NLS-1$
		return newMsg;
	}

	/**
	 * connectionId and senderId are accepted but not written into the message.
	 */
	private NetworkMessage getBackExchangeResponse(String sessionID,int blockNumber,String response,int connectionId,String senderId) {
		NetworkMessage newMsg = new NetworkMessageXml();
		newMsg.setMsgType(NetworkMessage.MSG_TYPE_RESPONSE);
		newMsg.setMsgOperation(ExchangeConstants.EXCH_EXCHANGE_DATA);
		newMsg.addPayload("sessionID",sessionID); //$NON-NLS-1$
		newMsg.addPayload("blockNumber",Integer.toString(blockNumber)); //$NON-NLS-1$
		newMsg.addPayload("response",response); //$NON-NLS-1$
		return newMsg;
	}

	private NetworkMessage getBackLastExchangeResponse(String sessionID,String response,int connectionId,String senderId) {
		NetworkMessage newMsg = new NetworkMessageXml();
		newMsg.setMsgType(NetworkMessage.MSG_TYPE_RESPONSE);
		newMsg.setMsgOperation(ExchangeConstants.EXCH_TRANSFER_FINISH);
		newMsg.addPayload("sessionID",sessionID); //$NON-NLS-1$
		newMsg.addPayload("response",response); //$NON-NLS-1$
		return newMsg;
	}

	/**
	 * Builds the session, asks the listener, and on acceptance registers the session, records the
	 * signature and prepares the local file. It replies with the first block number the sender
	 * should send.
	 */
	private NetworkMessage callAppAndProceedWithTransfer(String recvdfilename,String localfilename, long filesize, long fileMDate, int connectionId, String senderId, MetaDataList mdlist) throws MalformedIbiurlException, ExchangeManagerException {
		ExchangeSession exchangeSessionObj = new ExchangeSession();
		exchangeSessionObj.setCurrentStatus(0);
		exchangeSessionObj.setFilename(localfilename);
		exchangeSessionObj.setFilesize(filesize);
		exchangeSessionObj.setModificationDate(fileMDate);
		exchangeSessionObj.setLocalPath(homeFolder+localfilename);
		// Starting with true lets the first data block pass the previous-block check.
		exchangeSessionObj.setPreviousBlockSuccess(true);
		exchangeSessionObj.setReceivedFilename(recvdfilename);
		exchangeSessionObj.setMetaData(mdlist);
		try {
			exchangeSessionObj.setSenderAddress(new IBIURL(senderId));
			exchangeSessionObj.setReceiverAddress(receiverIbi);
		} catch (MalformedIbiurlException e) {
			throw e;
		}
		// Sizes below BLOCKSIZE count as one block; otherwise filesize/BLOCKSIZE + 1, so a file of
		// two and a half blocks gives 3.
		if (filesize < ExchangeConstants.BLOCKSIZE) {
			exchangeSessionObj.setTotalNoOfBlocks(1);
		} else {
			exchangeSessionObj.setTotalNoOfBlocks((int)(filesize/((long)ExchangeConstants.BLOCKSIZE) + 1));
		}
		SecureRandom rndm = new SecureRandom();
		// The session ID is the decimal text of a random long and may be negative, for example
		// "-812...".
		String sessionID = new StringBuffer().append(rndm.nextLong()).toString();
		exchangeSessionObj.setSessionID(sessionID);
		if (Log.DEBUG_MODE) { LOG.debug("ask to application if transfer accepted..."); } //$NON-NLS-1$
		// now check with user app if accept
		if (this.listener.exchangeDoAccept(exchangeSessionObj)) {
			if (Log.DEBUG_MODE) { LOG.debug("...transfer accepted"); } //$NON-NLS-1$
			// The session is registered before the file is prepared, so an IOException below still
			// leaves it in the table.
			currentSessions.put(sessionID, exchangeSessionObj);
			if (Log.DEBUG_MODE) { LOG.debug("...1 - added session"); } //$NON-NLS-1$
			try {
				// Only reached when the constructor was given a null table.
				if (exchTable == null) exchTable = new ExchangeTable(fm);
				if (Log.DEBUG_MODE) { LOG.debug("...2 - create file sig"); } //$NON-NLS-1$
				String fileSignature = ExchangeTable.createFileSignature(recvdfilename,filesize,fileMDate,senderId);
				// A resumed transfer already has its entry, so only a new signature is recorded,
				// mapped to the local name.
				if (exchTable.fileForExistingTransfer(fileSignature) == null) {
					if (Log.DEBUG_MODE) { LOG.debug("...3 - new transfer"); } //$NON-NLS-1$
					exchTable.newTransfer(fileSignature,localfilename);
				}
			} catch (Exception e2) {
				// Any failure in the table step is replaced by a bare ExchangeManagerException,
				// which the caller turns into a refuse reply.
				throw new ExchangeManagerException();
			}
			if (Log.DEBUG_MODE) { LOG.debug("...4"); } //$NON-NLS-1$
			// now we have to create the file and update the lastblock if we have to continue with a transfer
			try {
				if (!fm.existsUserContent(homeFolder+localfilename)) {
					if (Log.DEBUG_MODE) { LOG.debug("...5 create file"+homeFolder+localfilename); } //$NON-NLS-1$
					boolean ok = fm.createFileUserContent(homeFolder+localfilename);
					if (!ok) {
						if (Log.DEBUG_MODE) { LOG.debug("...6 could not create file "); } //$NON-NLS-1$
						throw new ExchangeManagerException();
					}
					// A new file starts at lastBlock -1, so the reply asks for block 0.
					exchangeSessionObj.setLastBlock(-1);
				} else {
					if (Log.DEBUG_MODE) { LOG.debug("...7 existing file ");} //$NON-NLS-1$
					long existingfilesize = fm.getFileSizeUserContent(homeFolder+localfilename);
					// Integer division counts only whole blocks: an existing file of two and a
					// half blocks gives 2, lastBlock 1, and the reply asks for block 2. An empty
					// file gives lastBlock -1 and block 0.
					int recvdblocks = (int)(existingfilesize/((long)ExchangeConstants.BLOCKSIZE));
					exchangeSessionObj.setLastBlock(recvdblocks -1);
					if (Log.DEBUG_MODE) { LOG.debug("...8 existing file ");} //$NON-NLS-1$
				}
			} catch (IOException e1) {
				this.listener.exchangeRcvAborted(exchangeSessionObj);
				return this.getBackRefuseResponse();
			}
			if (Log.DEBUG_MODE) { LOG.debug("...9 send back response"); } //$NON-NLS-1$
			NetworkMessage newMsg = new NetworkMessageXml();
			newMsg.setMsgType(NetworkMessage.MSG_TYPE_RESPONSE);
			newMsg.setMsgOperation(ExchangeConstants.EXCH_TRANSFER_REQUEST);
			newMsg.addPayload("exchangeAccept",ExchangeConstants.ACCEPT); //$NON-NLS-1$
			newMsg.addPayload("sessionID",sessionID); //$NON-NLS-1$
			// Tells the sender the first block it should send next, that is, one after the last
			// block counted as received.
			newMsg.addPayload("blockNumber",Integer.toString(exchangeSessionObj.getLastBlock()+1)); //$NON-NLS-1$
			if (Log.DEBUG_MODE) { LOG.debug("...10 send back response"); } //$NON-NLS-1$
			try {
				if (Log.DEBUG_MODE) { LOG.debug("transfer accepted, sending back ok response, last ok block is "+exchangeSessionObj.getLastBlock()); } //$NON-NLS-1$
				if (Log.DEBUG_MODE) { LOG.debug("...11 send back response"); } //$NON-NLS-1$
				return newMsg;
			} catch (Exception e) {
				this.listener.exchangeRcvAborted(exchangeSessionObj);
				return this.getBackRefuseResponse();
			}
		} else {
			if (Log.DEBUG_MODE) { LOG.debug("transfer refused, sending back not ok response"); } //$NON-NLS-1$
			// The rejected session is passed to the listener, though it was never registered.
			this.listener.exchangeRcvAborted(exchangeSessionObj);
			return this.getBackRefuseResponse();
		}
	}	
	
}
