package org.sysavex.sdp.manager;

import java.io.IOException;

import org.sysavex.sdp.data.ResourceContainer;

/**
 * DiscoveryStore inteface providing presistent storage of resources
 */
public interface PersistentDiscoveryInter {

	/**
	 * Start peristente store
	 */
	public abstract void start(DiscoveryStore sds, String persistenteLocation) throws IOException;

	/**
	 * Terminate peristente store
	 */
	public abstract void terminate();

	/**
	 * Save a resource
	 */
	public abstract void saveResource(ResourceContainer resD);

	/**
	 * Saves the container together with an extra id; how that id is used depends on the
	 * implementation.
	 */
	public abstract void saveResource(ResourceContainer resD, String Id);

	/**
	 * Remove a resource
	 */
	public abstract void removeResource(String resource);

}
