/*
 * Holds the state of one data exchange session: the file's name, size, modification date and local
 * path, the session ID, block counts, sender and receiver addresses, a status code, the
 * previous-block flag, the received filename and attached metadata. The constructor sets nothing,
 * so each field starts at its Java default (null, 0 or false) until set. Most setters are
 * protected, so only this package or subclasses can change a session, while other code reads it
 * through the public getters.
 */
package org.sysavex.exchange;

import org.sysavex.sdp.naming.IBIURL;

/**
 * Class to hold state information for a data exchange session. The session parameters
 * help retain information about the exchange such as number of blocks etc.
 *
 */
public class ExchangeSession{
    private String fileName;
    private long fileSize;
    private long modificationDate;
    private String localPath;
    private String sessionID;
    private int totalBlocks;
    private int lastBlock;
    private IBIURL sender;
    private IBIURL receiver;
    private int currentStatus;
    private boolean previousBlockSuccess;
    private String recvdFilename;
    private MetaDataList metaData;
    
    /** Creates a new instance of ExchangeSession */
    public ExchangeSession() {
	
    }

    /**
     * Unlike the other setters, this one is public and returns the list it has just stored, so a
     * call can be chained; null is stored as given.
     */
    public MetaDataList setMetaData(MetaDataList data) {
    	metaData = data;
    	return metaData;
    }
    public MetaDataList getMetaData() {
    	return metaData;
    }
    
    protected void setFilename(String fName) {
	fileName = fName;
    }
    public String getFilename() {
	return fileName;
    }
    
    protected void setFilesize(long fSize) {
	fileSize = fSize;
    }
    public long getFilesize() {
	return fileSize;
    }
    
    protected void setModificationDate(long mDate) {
	modificationDate = mDate;
    }
    public long getModificationDate() {
	return modificationDate;
    }
    
    protected void setLocalPath(String lPath) {
	localPath = lPath;
    }
    public String getLocalPath() {
	return localPath;
    }
    
    protected void setSessionID(String sID) {
	sessionID = sID;
    }
    public String getSessionID() {
	return sessionID;
    }
    
    protected void setTotalNoOfBlocks(int tBlocks) {
	totalBlocks = tBlocks;
    }
    public int getTotalNoOfBlocks() {
	return totalBlocks;
    }
    
    /**
     * Stored as given, with no check against the total number of blocks.
     */
    protected void setLastBlock(int lBlock) {
	lastBlock = lBlock;
    }
    public int getLastBlock() {
	return lastBlock;
    }
    
    protected void setSenderAddress(IBIURL sAddr) {
	sender = sAddr;
    }
    public IBIURL getSenderAddress() {
	return sender;
    }
    
    protected void setReceiverAddress(IBIURL rAddr) {
	receiver = rAddr;
    }
    public IBIURL getReceiverAddress() {
	return receiver;
    }

    /**
     * Both the setter and the getter are protected, so the status is hidden from code outside the
     * package that is not a subclass.
     */
    protected void setCurrentStatus(int status) {
	currentStatus = status;
    }
    protected int getCurrentStatus() {
	return currentStatus;
    }
    
    protected void setPreviousBlockSuccess(boolean flag) {
	previousBlockSuccess = flag;
    }
    protected boolean getPreviousBlockSuccess() {
	return previousBlockSuccess;
    }

    /**
     * Kept apart from fileName; each is set on its own and neither updates the other.
     */
    protected void setReceivedFilename(String recvdFname) {
	recvdFilename = recvdFname;
    }
    protected String getReceivedFilename() {
	return recvdFilename;
    }
}
