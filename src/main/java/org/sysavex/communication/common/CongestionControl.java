/*
 * Wraps a PluginInterface with a background sender thread. sendData fills a pooled DataBuffer from
 * the message and queues it, and run takes queued buffers in FIFO order, passes each to the
 * wrapped interface's sendData and returns it to the pool. The pool holds 30 buffers, so at most
 * 30 messages wait at once; past that, sendData fails. After 10 consecutive send failures the
 * thread ends and sendData refuses new messages. Receiver and multicast calls pass straight
 * through, the sync request and response calls and the older start methods throw, and the two
 * overridden startSender methods return 0.
 */
package org.sysavex.communication.common;

import java.util.Vector;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;

public class CongestionControl extends Thread implements PluginInterface {

	private static final String ERR_MSG = "CongestionControl: Operation not supported!";
	
	private PluginInterface connInterface;
	/**
	 * Used both as the pool size and as the wait timeout in milliseconds when the queue is empty.
	 */
	private static final int BUFFER_MSG_SIZE = 30;
	public boolean finishRequested;

	/**
	 * Pending buffers: sendData appends at the end and run removes index 0, both inside
	 * synchronized(this).
	 */
	Vector buffer;
	/**
	 * Free buffers created once in the constructor, each with the size argument 100; a buffer
	 * moves from here to buffer in sendData and back in run.
	 */
	Vector bufferPool;
	
	/**
	 * Consecutive failed sends, shared by run and sendData; any successful send resets it to 0.
	 */
	private int errorCtr;
	private static final int MAX_CONSECUTIVE_ERRORS = 10;
	
	
	public CongestionControl(PluginInterface connInterface) {
		this.connInterface = connInterface;
		this.buffer = new Vector(BUFFER_MSG_SIZE);
		this.bufferPool = new Vector(BUFFER_MSG_SIZE);
		for (int i=0; i<BUFFER_MSG_SIZE; i++) {
			bufferPool.addElement(new DataBuffer(100));
		}
		finishRequested = false;
		// The thread starts inside the constructor, so the queue is already being consumed when
		// the constructor returns.
		start();
	}
	
	public void run() {
		DataBuffer msg = null;
		boolean empty = false;
		errorCtr = 0;
		
		while (!finishRequested) {
			synchronized (this) {
				if (buffer.isEmpty()) {
					empty = true;
				}
				else {
					empty = false;
					msg = (DataBuffer)buffer.elementAt(0);
					buffer.removeElementAt(0);
				}
				if (empty) {
					try {
						// Waits up to 30 ms or until sendData notifies, then loops to recheck
						// finishRequested and the queue.
						this.wait(BUFFER_MSG_SIZE);
					}
					catch (InterruptedException e) { }
					continue;
				}
			}
			// A negative return from the wrapped sendData counts as one failure.
			if (msg != null) {
			     /* send sync */
			    	if (connInterface.sendData(msg) < 0) {
			    		errorCtr++;
			    	}
			    	else {
			    		errorCtr = 0;
			    	}
			    	bufferPool.addElement(msg);
			    	// Example: ten negative returns in a row bring errorCtr to 10, the thread
			    	// returns, and from then on sendData answers ERR_OPERATION_FAILED.
			    	if (errorCtr >= MAX_CONSECUTIVE_ERRORS)  {
			    		return;  /* terminate thread when congestion control cannot send messages */
				}
			}
		}
	}
	
	public int sendData(DataBuffer msg) {
		if (msg == null) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		if (errorCtr >= MAX_CONSECUTIVE_ERRORS)
			return CommunicationConstants.ERR_OPERATION_FAILED;
		
		DataBuffer db = null;
	    synchronized (this) {
	    	// An empty pool means 30 messages are already queued or being sent; the caller gets an
	    	// error instead of blocking.
	    	if(this.bufferPool.size()==0)
	    		return CommunicationConstants.ERR_OPERATION_FAILED;
	    	db = (DataBuffer)bufferPool.elementAt(0);
	    	bufferPool.removeElementAt(0);
	    	if(db == null){
	    		return CommunicationConstants.ERR_OPERATION_FAILED;
	    	}
	        db.fill(msg);
	        buffer.addElement(db);
	        // Wakes run if it is waiting on an empty queue.
	        this.notify();
	    }
	    return 0;
	}

	/*
	 * terminates thread and releases memory
	 */
	public void terminate() {
		// Sets the stop flag and interrupts any wait; clearing both vectors drops messages not yet
		// sent.
		this.finishRequested = true;
		this.interrupt();
		this.bufferPool.removeAllElements();
		this.buffer.removeAllElements();
	}
	
	/*
	 * public API
	 */
	
	/*
	 * always false
	 */
	public boolean isDuplex() {
		return false;
	}

	/*
	 * always false
	 */
	public boolean isBlocking() {
		return false;
	}	
	
	public DataBuffer sendSyncRequest(DataBuffer msg) throws ConnectionFailedException {
		throw new RuntimeException(ERR_MSG);
	}
	
	public int sendSyncResponse(DataBuffer msg, int tag) throws ConnectionFailedException {
		throw new RuntimeException(ERR_MSG);
	}
	

	public int startSender(IBIURL sender, ResolvInfo receiver, CommunicationOptions options) {
		throw new RuntimeException(ERR_MSG);
	}
	
	public int startReceiver(MessageCallback listener, Connection connection, CommunicationOptions options) {
		throw new RuntimeException(ERR_MSG);
	}
	
	public boolean isMulticast() {
		return connInterface.isMulticast();
	}

	public int addMulticastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		return connInterface.addMulticastReceiver(receiver, options);
	}

	public int addMulticastReceivers(ResolvInfo[] receiver, CommunicationOptions options) {
		return connInterface.addMulticastReceivers(receiver, options);
	}

	public int addUnicastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		return connInterface.addUnicastReceiver(receiver, options);
	}

	public int addUnicastReceivers(ResolvInfo[] receiver, CommunicationOptions options) {
		return connInterface.addUnicastReceivers(receiver, options);
	}

	@Override
	public int startSender(IBIURL sender, Connection conn, ResolvInfo receiver, CommunicationOptions options) {
		return 0;
	}

	@Override
	public int startSender(IBIURL sender, Connection conn, ResolvInfo[] receivers, CommunicationOptions options) {
		return 0;
	}

	

}
