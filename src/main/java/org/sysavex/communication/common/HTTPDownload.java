/*
 * Downloads one URL into a FileManager file, either user content or app data, on its own thread,
 * reporting progress and outcome to a listener. The constructor either finishes at once, when
 * keepExistingFile is set and the file exists, or starts the thread. run opens the connection and
 * copies the stream in blocks. Under the object's lock it sets isDownloadComplete and
 * isDownloadSuccess, calls the listener and wakes a waiter. waitCompleted blocks on that same
 * monitor, while cancelTransfer marks failure, wakes waiters and deletes the file. The read loop
 * then sees the flag and reports downloadFailed, and every failure path deletes the local file.
 */
package org.sysavex.communication.common;

import java.io.IOException;
import java.io.InputStream;

import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.filemanager.FileManager;
import org.sysavex.filemanager.IbiOutputStream;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class HTTPDownload extends Thread {

	private static final IbiLoggerInterface LOG = Log.getLog(HTTPDownload.class.getName());
	
	private FileManager fm;
	private String downloadUrl;
	private String localFilename;
	private boolean isUserContent;
	private boolean isDownloadComplete;
	private boolean isDownloadSuccess;
	/**
	 * Bytes received so far, counted in an int; expectedByteSize is only stored and returned,
	 * never compared against it.
	 */
	private int currentTransferAchieved;
	private long expectedByteSize;
	private HttpDownloadListenner callback;

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	
	
	/**
	 * If keepExistingFile is true and the file exists, the download is marked complete and
	 * successful and no thread starts; an IOException from the existence check counts as a missing
	 * file. Otherwise the thread starts before the constructor returns.
	 */
	public HTTPDownload(HttpDownloadListenner callback, FileManager fm, String downloadUrl, long expectedByteSize, String localFilename, boolean isUserContent, boolean keepExistingFile) {
		this.fm = fm;
		this.downloadUrl = downloadUrl;
		this.localFilename = localFilename;
		this.isUserContent = isUserContent;
		this.callback = callback;
		this.expectedByteSize = expectedByteSize;
		this.currentTransferAchieved = 0;
		this.isDownloadComplete = false;	
		this.isDownloadSuccess = false;
		if(keepExistingFile){
			boolean ok = false;
			try {
				if(isUserContent)
					ok = fm.existsUserContent(localFilename);
				else
					ok = fm.existsAppData(localFilename);
			} catch (IOException e) {
			}
			if(ok){
				isDownloadComplete = true;	
				isDownloadSuccess = true;
				return ;
			}
		}		
		start();
	}
	


	/**
	 * Loops until run or cancelTransfer sets the complete flag, then returns the success flag; an
	 * interrupt while waiting returns false.
	 */
	public boolean waitCompleted(){
		synchronized (this) {
			for(;;){
				if(isDownloadComplete){
					if(Log.DEBUG_MODE) LOG.debug("Download completed but correct ? "+isDownloadSuccess);
					return isDownloadSuccess;
				}
			try {
				if(Log.DEBUG_MODE) LOG.debug("waiting for download to complete ... ");
				wait();
			} catch (InterruptedException e) {
				if(Log.DEBUG_MODE){LOG.debug("#### waiting tranfer InterruptedException ");
				e.printStackTrace();}
				return false ;
				}
			}
		}
	}
	

	public boolean isDownloaded(){
		synchronized (this) {
			return isDownloadComplete;
		}
	}	
	
	/**
	 * Fires downloadCompleted only for a finished, successful download, such as one found already
	 * present by the constructor, where run never calls the listener.
	 */
	public void triggerCompletedCallback(){
		synchronized (this) {
			if(isDownloadSuccess && isDownloadComplete )
				callback.downloadCompleted(this);
	
		}
	}	
		
	/**
	 * cancel the download
	 * if download already completed return false
	 * @return true if the download was cancelled
	 */
	public boolean cancelTransfer(){
		// The unlocked check is a quick exit; it is repeated under the lock because run may finish
		// in between.
		if(isDownloadComplete)
			return false;
		synchronized (this) {
			if(isDownloadComplete)
				return false;
			isDownloadSuccess = false;
			isDownloadComplete = true;
			notifyAll();
			// The read loop checks isDownloadComplete before each read and takes its failure path
			// when it sees the flag.
			this.interrupt();
			try {
				if(this.isUserContent)
					fm.deleteUserContent(localFilename);
				else
					fm.deleteAppData(localFilename);
			} catch (IOException e) {
				}
			return true;
		}
	
	}

	public String getLocalFilename() {
		return localFilename;
	}	
	
	public int getCurrentTransferAchieved(){
		return currentTransferAchieved;
	}
	
	public long getExpectedByteSize(){
		return expectedByteSize;
	}
	
	/**
	 * Drops the listener so later events are not delivered; run copies callback to a local before
	 * downloadBlockReceived so a concurrent null does not break that call.
	 */
	public void releaseDownload(){
		synchronized (this) {
			this.interrupt();
			callback = null;
		}
	}
	
	/**
	 * Debug count of running download threads, shown in debug logs at thread start and end.
	 */
	public static int debugCounterDownloadThreads = 0;
	public void run() {
		if(Log.DEBUG_MODE) LOG.debug("HTTPDOWNLOAD THREAD ADD "+ ++debugCounterDownloadThreads);
		CommonHttpInterface conn = openHttpConnectionForDownload();
		if(conn != null) {
			try {
				InputStream is;
				int count = 0 ;
				is = conn.getIs();		
				IbiOutputStream ios = new IbiOutputStream(fm, localFilename, isUserContent);

				// Reads in blocks of up to 100,000 bytes.
				byte[] tmpBuf = new byte[100*1000];
				// read returns -1 at end of stream, which ends the loop; a read of 0 writes
				// nothing and loops again.
				while(count>-1){
					// Set by cancelTransfer: the loop reports failure, closes the connection,
					// deletes the partial file and returns before reaching the success block.
					if(isDownloadComplete){
						synchronized (HTTPDownload.this) {
							if(callback!=null)callback.downloadFailed(this);
							notify();
							try {
								conn.close();
							} catch (IOException e) {
							}
							try {
								if(this.isUserContent)
									fm.deleteUserContent(localFilename);
								else
									fm.deleteAppData(localFilename);
							} catch (IOException e) {
								if(Log.DEBUG_MODE){LOG.debug("#### tranfer IOException ");
								e.printStackTrace();}
							}
							return;
						}
					}
					count = is.read(tmpBuf,0, tmpBuf.length);
					if(count>0){
						ios.write(tmpBuf, 0, count);
						HttpDownloadListenner cb = callback;
						if(cb!=null)	cb.downloadBlockReceived(this);
						// The total grows after the listener call, so downloadBlockReceived sees
						// the count without the current block. Example: blocks of 100000 and 40000
						// bytes show the listener 0 and then 100000, with a final total of 140000.
						currentTransferAchieved += count;
					}
					
				}

				if(Log.DEBUG_MODE) LOG.debug("#### tranfer completed total "+currentTransferAchieved+ " and last "+count);
				
				try {
					conn.close();
					conn = null;
				} catch (IOException e) {
				}
				

				// Both flags are set under the lock before notify, so waitCompleted sees them
				// together.
				synchronized (HTTPDownload.this) {
					isDownloadSuccess = true;
					isDownloadComplete = true;	
					if(callback!=null)callback.downloadCompleted(this);
					notify();
					return ;
				}
				
			} catch (IOException e2) {
				if(Log.DEBUG_MODE){LOG.debug("#### tranfer IOException 2 cannot write file "+localFilename);
				e2.printStackTrace();}
				try {
					conn.close();
					conn = null;
				} catch (Exception e) {
				}
			}
		} else {
			if(Log.DEBUG_MODE) LOG.warn("#### unable to open HTTP connection");
		}
		// Reached when no connection could be opened or an IOException occurred: deletes the file,
		// records failure, calls downloadFailed and wakes a waiter.
		synchronized (HTTPDownload.this) {
			try {
				//Warning need to check if to delete or not !
				if(this.isUserContent)
					fm.deleteUserContent(localFilename);
				else
					fm.deleteAppData(localFilename);
			} catch (IOException e) {
				if(Log.DEBUG_MODE) LOG.warn("unable to delete user content file "+localFilename);
			}			
			isDownloadSuccess = false;
			isDownloadComplete = true;	
			if(callback!=null)callback.downloadFailed(this);
			notify();
		}
		if(Log.DEBUG_MODE) LOG.debug("HTTPDOWNLOAD THREAD END "+ --debugCounterDownloadThreads);
	}
	
	/**
	 * Loads the HTTP class by name through reflection, sets a multipart Content-Type whose
	 * boundary is the current time in milliseconds, and opens the URL; any of the caught
	 * exceptions gives null.
	 */
	private CommonHttpInterface openHttpConnectionForDownload() {
		String boundary;
		CommonHttpInterface conn = null;

		try {
			if(Log.DEBUG_MODE) LOG.trace("Creating http connection object");
			conn = (CommonHttpInterface) Class
					.forName("org.sysavex.communication.proxy.CommonHttp")
					.newInstance();

			boundary = Long.toString(System.currentTimeMillis());
			conn.setRequestProperty(CONTENT_TYPE,  MULTIPART_FORM_DATA+ "; boundary=" + boundary);

			// The URL is passed on unchanged.
			String escapedUrl = this.downloadUrl;

			if(Log.DEBUG_MODE) LOG.debug("Opening http connection to " + escapedUrl);
			conn.open(escapedUrl);

			if(Log.DEBUG_MODE) LOG.trace("connection open");
		
		} catch (InstantiationException e1) {
			if(Log.DEBUG_MODE) LOG.warn("#### InstantiationException " + e1.getMessage());
			return null;
		} catch (IllegalAccessException e2) {
			if(Log.DEBUG_MODE) LOG.warn("#### IllegalAccessException " + e2.getMessage());
			return null;
		} catch (ClassNotFoundException e3) {
			if(Log.DEBUG_MODE) LOG.warn("#### ClassNotFoundException " + e3.getMessage());
			return null;
		} catch (IOException e4) {
			if(Log.DEBUG_MODE) {LOG.warn("#### IOException " + e4.getMessage());
			e4.printStackTrace();}
			return null;
		}
		
		return conn;
	}
	
	
}
