/*
 * Holds the settings for one connection as mutable fields with getters and setters: delivery
 * flags, a reconnection limit, a timeout and a list of communication modes. The copy constructor,
 * which clone also uses, builds a copy whose mode list can change without touching the source.
 * Connection.setOptions stores such a clone rather than the caller's object.
 */
package org.sysavex.communication.common;

public class CommunicationOptions {
	private boolean keepMessages = false;
	private boolean forceNewTunnel = false;
	private boolean selectClientConnection = false ;

	public boolean isSelectClientConnection() {
		return selectClientConnection;
	}

	public void setSelectClientConnection(boolean selectClientConnection) {
		this.selectClientConnection = selectClientConnection;
	}

	private boolean isReliable = false;
	private boolean isAuthenticated = false;
	private int maxReconnectionAttempts = 0;
	/**
	 * Default timeout is 60 seconds; reconnection attempts default to 0.
	 */
	private int maxCommTimeoutSeconds = 60;
	/**
	 * Default mode list built from the two values 1 and 3; the copy constructor rebuilds it entry
	 * by entry.
	 */
	CommunicationMode communicationMode = new CommunicationMode(new int[] {1, 3});
	public CommunicationOptions() {}

	
	/**
	 * Uses the copy constructor instead of Object.clone, so no CloneNotSupportedException is
	 * involved and the mode list is rebuilt rather than shared.
	 */
	public Object clone() {
		return new CommunicationOptions(this);
	}

		public CommunicationOptions(CommunicationOptions options) {		
			this.forceNewTunnel=options.forceNewTunnel;
			this.isAuthenticated=options.isAuthenticated;
			this.isReliable=options.isReliable;
			this.keepMessages=options.keepMessages;
			this.maxReconnectionAttempts=options.maxReconnectionAttempts;
			this.selectClientConnection=options.selectClientConnection;
			this.maxCommTimeoutSeconds=options.maxCommTimeoutSeconds;
			// a copy of the modes, that the copy changes alone
			this.communicationMode=null;
			// A null mode list in the source stays null in the copy rather than becoming an empty
			// list.
			if (options.communicationMode != null) {
				this.communicationMode=new CommunicationMode();
				for (int i = 0; i < options.communicationMode.size(); i++)
					this.communicationMode.addMode(options.communicationMode.getMode(i));
			}
		}
	
		
	public void setKeepMessages(boolean keepMessages) {
		this.keepMessages = keepMessages;
	}

	public boolean isKeepMessages() {
		return this.keepMessages;
	}

	public void setForceNewTunnel(boolean forceNewTunnel) {
		this.forceNewTunnel = forceNewTunnel;
	}

	public boolean isForceNewTunnel() {
		return this.forceNewTunnel;
	}	

	public void setReliable(boolean isReliable) {
		this.isReliable = isReliable;
	}

	public boolean isReliable() {
		return this.isReliable;
	}

	public void setAuthenticated(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
	}

	public boolean isAuthenticated() {
		return this.isAuthenticated;
	}
	
	public void setMaxReconnectionAttempts(int maxReconnectionAttempts) {
		this.maxReconnectionAttempts = maxReconnectionAttempts;
	}

	public int getMaxReconnectionAttempts() {
		return this.maxReconnectionAttempts;
	}

	public int getMaxCommTimeoutSeconds() {
		return maxCommTimeoutSeconds;
	}

	public void setMaxCommTimeoutSeconds(int maxCommTimeoutSeconds) {
		this.maxCommTimeoutSeconds = maxCommTimeoutSeconds;
	}

	/**
	 * Stores the given reference as is, so later changes made through cm show here too; null is
	 * accepted and then carried over by the copy constructor.
	 */
	public void setCommunicationMode(CommunicationMode cm) {
		this.communicationMode = cm;
	}
	public CommunicationMode getCommunicationMode() {
		return communicationMode;
	}	
}
