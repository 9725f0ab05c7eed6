package org.sysavex.communication.common;

/**
 * Calls come from the download thread, or from the caller's thread through
 * triggerCompletedCallback.
 */
public interface HttpDownloadListenner {
	/*Triggered when a block is downloaded*/
	public void downloadBlockReceived(HTTPDownload download);
	/*Triggered when the complete file is downloaded*/
	public void downloadCompleted(HTTPDownload download);
	/*Triggered when the download of the file failed*/
	public void downloadFailed(HTTPDownload download);
}
