/*
 * Exposes the neodatis persistent store under this package, passing instance id, cleaner delay and
 * storage location unchanged.
 */
package org.sysavex.sdp.manager;

/**
 * DiscoveryStore providing presistent storage of resources
 */
public class PersistanteDiscoveryStore extends org.sysavex.sdp.manager.neodatis.PersistanteDiscoveryStore {
	public PersistanteDiscoveryStore(final String instanceID, final int cleanerDelay, String persistenteLocation) {
		super(instanceID, cleanerDelay, persistenteLocation);
	}
}
