package org.sysavex.sdp.data;

/**
 * A resource description kept in a store, with who registered it and for
 * how long
 */
public class ResourceContainer {

	private ResourceDescription res;

	private boolean local;

	private int duration;

	private String userId;

	private long publicationDate;

	public ResourceContainer() {
	}

	public ResourceDescription getRes() {
		return res;
	}

	public void setRes(ResourceDescription res) {
		this.res = res;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * @return the seconds left
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * Sets the seconds left, from now
	 */
	public void setDuration(int duration) {
		this.duration = duration;
		this.publicationDate = System.currentTimeMillis();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the time in ms when the duration was set
	 */
	public long getPublicationDate() {
		return publicationDate;
	}
}
