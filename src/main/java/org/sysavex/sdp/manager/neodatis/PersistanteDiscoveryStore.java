package org.sysavex.sdp.manager.neodatis;

import java.io.File;
import java.util.Calendar;

import org.sysavex.sdp.data.ResourceContainer;
import org.sysavex.sdp.manager.DiscoveryStore;
import org.sysavex.utils.Log;
import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.IQuery;
import org.neodatis.odb.core.query.criteria.Where;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;
import org.neodatis.tool.wrappers.io.OdbFile;

/**
 * Discovery store that also keeps descriptors in a NeoDatis database file named
 * <persistenteLocation>/<instanceID>_discoStore.db, so they can be reloaded into the in-memory
 * lists by init().
 */
public class PersistanteDiscoveryStore extends DiscoveryStore {

	/** Constant : database sufux */
	private static final String DB_SUFUX = "_discoStore.db";
	/**
	 * location of the persistent database object storage
	 */
	private String persistenteDBLocation = "";

	/**
	 * 59*60 = 3540 seconds. Descriptors with a shorter duration are only kept in memory and never
	 * written to the file.
	 */
	private static final int MIN_PERSISTENTE_DURATION = 59*60;
	
	/**
	 * Creates a new persistente store of descriptor into the given resource
	 * location place
	 * 
	 * @param instanceID
	 *            id name of the storage manager hosting the store
	 * @param cleanerDelay
	 *            the delay in second between two consecutive database cleaning
	 * @param persistenteLocation
	 *            the store location
	 */
	public PersistanteDiscoveryStore(String instanceID, int cleanerDelay,
			String persistenteLocation) {
		super(instanceID, cleanerDelay);

		persistenteDBLocation = persistenteLocation + "/" + instanceID
				+ DB_SUFUX;
		LOG.debug("The store " + instanceID + " is persitente and locate at " + persistenteDBLocation);
	}

	/**
	 * Inits the descriptor store
	 */
	public void init() {
		super.init();
		loadDBData();
	}

	/**
	 * Loads the data from the database
	 */
	private void loadDBData() {
		ODB storeDataBase = null;
		ODB newStoreDataBase = null;
		OdbFile newDB;
		boolean loaded = false;

		try {
			storeDataBase = ODBFactory.open(persistenteDBLocation);
			newStoreDataBase = ODBFactory.open(persistenteDBLocation + ".tmp");
			Objects<ResourceContainer> resources = storeDataBase
					.getObjects(ResourceContainer.class);

			long currentTime = Calendar.getInstance().getTimeInMillis();
			while(resources.hasNext()) {
				ResourceContainer resource = resources.next();
				// Remaining lifetime in seconds. For example, a duration of 3600 s published
				// 600000 ms ago gives 3000 s. Entries with nothing left are dropped from memory
				// and from the rewritten file.
				long timeout = resource.getDuration() * 1000 + resource.getPublicationDate();
				resource.setDuration((int) ((timeout - currentTime) / 1000L));
				if(resource.getDuration() > 0){
					// currentTimeMillis is never negative, so the index stays in
					// 0..NB_CONCURENT_LISTS-1.
					int listNb = (int) (System.currentTimeMillis() % NB_CONCURENT_LISTS);
					synchronized (descrLists[listNb]) {
						if (Log.DEBUG_MODE)
							LOG.trace(" - added to sub list " + listNb);
						descrLists[listNb].addElement(resource);
						newStoreDataBase.store(resource);
					}
				}
			}
			loaded = true;
		} catch (Exception e) {
			LOG.warn("Error occured during loading DB");
			e.printStackTrace();
		} finally {
			// Both databases are closed before the file delete and rename below, which act on
			// these same files.
			try {
				if (storeDataBase != null) {
					storeDataBase.close();
				}
				if (newStoreDataBase != null) {
					newStoreDataBase.close();
				}
				// the database is replaced only by a whole copy
				if (loaded) {
					new File(persistenteDBLocation).delete();
					new File(persistenteDBLocation + ".tmp").renameTo(new File(persistenteDBLocation));
				} else {
					new File(persistenteDBLocation + ".tmp").delete();
				}
			} catch (Exception e) {
				LOG.warn("Error occured during loading commitment process");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves a resource into the local descriptor store
	 * 
	 * @param resource
	 *            the resource to be saved
	 */
	protected synchronized void saveResource(ResourceContainer resource) {
		// Synchronized with deleteResource, so these two methods never open the file at the same
		// time on one instance.
		if(resource.getDuration() < MIN_PERSISTENTE_DURATION) return; //do not store descriptors with small TTL
		ODB storeDataBase = null;
		try {
			storeDataBase = ODBFactory.open(persistenteDBLocation);
			storeDataBase.store(resource);
		} catch (Exception e) {
			LOG.warn("Error occured during saving process");
			e.printStackTrace();
		} finally {
			try {
				if (storeDataBase != null) {
					storeDataBase.close();
				}
			} catch (Exception e) {
				LOG.warn("Error occured during saving commitment process");
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Deletes a resource from the local descriptor store
	 * 
	 * @param resource
	 *            the resource to be deleted
	 */
	protected synchronized void deleteResource(ResourceContainer resource) {

		ODB storeDataBase = null;
		try {
			storeDataBase = ODBFactory.open(persistenteDBLocation);
			// Matched on the res.uid field. Only the first stored match is deleted.
			IQuery query = new CriteriaQuery(ResourceContainer.class, Where
					.equal("res.uid", resource.getRes().getUID()));
			Objects<ResourceContainer> persRes = storeDataBase.getObjects(query);
			if (persRes!=null && persRes.size() > 0) {
				storeDataBase.delete(persRes.getFirst());
			} else {
				LOG.warn("Unable to find the resource :" + resource.getRes() + " into the persistent store");
			}
		} catch (Exception e) {
			LOG.warn("Error occured during delete process");
			e.printStackTrace();
		} finally {
			try {
				if (storeDataBase != null) {
					storeDataBase.close();
				}
			} catch (Exception e) {
				LOG.warn("Error occured during delete commitment process");
				e.printStackTrace();
			}
		}
	}

	
	
}
