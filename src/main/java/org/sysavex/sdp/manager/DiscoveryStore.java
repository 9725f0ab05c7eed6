/*
 * Keeps resource descriptions in memory as ResourceContainer entries spread over a fixed array of
 * Vectors, and runs itself as a TimerTask that ages entries and drops expired ones. init must run
 * before any other method, because it creates the lists and starts the timer. addResource places a
 * new entry in one list chosen from the clock, while look-ups, matching and removals scan every
 * list, each under that list's own lock. saveResource and deleteResource are empty here and are
 * called after an entry is stored or removed, except for removals made by the timer sweep.
 */
package org.sysavex.sdp.manager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.sysavex.sdp.data.ResourceContainer;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class DiscoveryStore extends TimerTask implements DiscoveryStoreInterface {
	protected static IbiLoggerInterface LOG = Log.getLog(DiscoveryStore.class.getName());
	/**
	 * Counter appended to generated uids by newUid; being static, it is shared by every store
	 * instance in the process.
	 */
	protected  static int cptUid = 1;
	/**
	 * Instance id (to hav distinct id between devices) 
	 */
	protected  String instanceID = "";
	/**
	 * time in secondes to check the outdated resources 
	 */
	protected  int cleanerDelay;
	/**
	 * number of concurrent lists
	 */
	protected static int	NB_CONCURENT_LISTS	= 20;
	/**
	 * each Vector contains ResourceContainer
	 */
	protected Vector[] descrLists;
	/**
	 * cleaner timer to check old resource 
	 */
	protected Timer cleanerTimer;
	/**
	 * milliseconds per second
	 */
	protected static int MILLIS_PER_SECOND = 1000;

	/**
	 * Leaves instanceID empty and cleanerDelay at zero, and init needs cleanerDelay above zero
	 * because Timer.schedule rejects a non-positive period.
	 */
	protected DiscoveryStore() {}

	public DiscoveryStore(final String instanceID, final int cleanerDelay) {
		if (Log.DEBUG_MODE) {LOG.info( "Create DiscoveryStore");} //$NON-NLS-1$
		this.instanceID = instanceID;
		this.cleanerDelay = cleanerDelay;
	}

	/**
	 * A TimerTask can be scheduled only once, so calling init twice on one instance makes the
	 * second schedule call throw IllegalStateException.
	 */
	public void init() {
		descrLists = new Vector[NB_CONCURENT_LISTS];
		for (int x=0;x<NB_CONCURENT_LISTS;x++) {
			descrLists[x] = new Vector();
		}
		cleanerTimer = new Timer();
		// The first sweep and each later one come cleanerDelay seconds apart, for example 30 gives
		// 30000 ms.
		cleanerTimer.schedule(this, cleanerDelay*MILLIS_PER_SECOND,cleanerDelay*MILLIS_PER_SECOND);
	}

	/**
	 * Called while holding the store lock from addResource, and while holding a list lock from the
	 * removal loops.
	 */
	protected synchronized void saveResource(ResourceContainer resource) {
		
	}
	protected synchronized void deleteResource(ResourceContainer resource) {
		
	}

	public String getInstanceID() {
		return instanceID;
	}

	/**
	 * Returns the stored uid, or null when an existing entry with the same uid belongs to another
	 * user on a remote add, when checkVersion rejects a version not above the stored one, or when
	 * any exception is thrown. It is synchronized on the store, so it never interleaves with a
	 * timer sweep.
	 */
	public synchronized String addResource(String userId, ResourceDescription res, int timeout, boolean isLocal, boolean checkVersion) {
		ResourceContainer newDescr=null;
		if (Log.DEBUG_MODE) {
			LOG.info( new StringBuffer(" - register resource ").append(res.getUID()).toString()); //$NON-NLS-1$
		}
		try {
			// A null or empty uid means a new resource, so the existing-entry search is skipped
			// and a fresh uid is assigned instead.
			if (res.getUID() != null && !res.getUID().equals("")) { //$NON-NLS-1$
				if (Log.DEBUG_MODE) {LOG.info( " - remove previous version");} //$NON-NLS-1$
				newDescr = getResource(res.getUID());
				if (newDescr != null) {
					// only allows updates from the owner
					if (!isLocal && (userId == null || !userId.equals(newDescr.getUserId()))) {
						// Local adds skip the owner check; a remote add with a null userId is
						// always refused once an entry exists.
						return null;
					}
					// ensure version is greater than the previous one
					if (checkVersion &&  res.getVersion() <= newDescr.getRes().getVersion()) {
						return null;
					}
				}
			} else {
				String newuid = newUid();
				res.setUID(newuid);
			}
			// Reached both for a new uid and for a caller-supplied uid that no stored entry has
			// yet.
			if (newDescr==null) {
				newDescr = new ResourceContainer();
				// the other threads see it with its resource
				newDescr.setRes(res);
				// The list index is only for spreading entries, for example 1234567 ms gives list
				// 7; look-ups never depend on it because they scan every list.
				int listNb = (int)(System.currentTimeMillis()%NB_CONCURENT_LISTS);
				synchronized(descrLists[listNb]) {
					if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer(" - added to sub list ").append(listNb).toString());} //$NON-NLS-1$
					descrLists[listNb].addElement(newDescr);
				}
			}
			// For an existing entry this replaces the stored description in place, keeping its
			// list position.
			newDescr.setRes(res);
			newDescr.setLocal(isLocal);
			// A timeout of zero or less leaves the container's current duration unchanged.
			if (timeout>0)	{newDescr.setDuration(timeout);}
			newDescr.setUserId(userId);
			saveResource(newDescr);
			return newDescr.getRes().getUID();
		} catch (Exception e) {
			if (Log.DEBUG_MODE) {LOG.error(new StringBuffer("ERROR : could not register resource ").append(e.getMessage()).toString());} //$NON-NLS-1$
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Scans lists 0 to 19 in order and returns the first container whose description uid equals
	 * uid, skipping containers without a description.
	 */
	private ResourceContainer getResource(String uid) {
		if (Log.DEBUG_MODE) {LOG.info(" - get resource from its uid");} //$NON-NLS-1$
		for (int x=0;x<NB_CONCURENT_LISTS;x++) {
			Vector descrList=descrLists[x];
			synchronized(descrList) {
			for (int y=0;y<descrList.size();y++) {
				ResourceContainer resource = (ResourceContainer)descrList.elementAt(y);
				if (resource.getRes()!=null && resource.getRes().getUID().equals(uid)) {
					return resource;
				}
			}
			}
		}
		return null;
	}

	public boolean cleanCachedEntries() {
		if (Log.DEBUG_MODE) {LOG.info(" - unregister all remote descriptions");} //$NON-NLS-1$
		for (int x=0;x<NB_CONCURENT_LISTS;x++) {
			synchronized(descrLists[x]) {
				Vector descrList=descrLists[x];
				for (int y=0;y<descrList.size();y++) {
					ResourceContainer tmpDescr = (ResourceContainer)descrList.elementAt(y);
					if (!tmpDescr.isLocal()) {
						descrList.removeElementAt(y);
						// removeElementAt shifts later elements down by one, so the index steps
						// back to avoid skipping the element that moved into this slot.
						y--;
						deleteResource(tmpDescr);
					}
				}
			}
		}
		return true;
	}

	@Override
	public Vector getMatchingResources(ResourceDescription request, int timeout, boolean isLocalRequest) {
		// Wraps the single request so both overloads share one matching loop.
		ResourceDescription[] requests=new ResourceDescription[1];
		requests[0] = request;
		return getMatchingResources(requests, timeout, isLocalRequest);
	}

	public Vector getMatchingResources(ResourceDescription[] requests, int timeout, boolean isLocalRequest) {
		Vector res=new Vector();
		for (int x=0;x<NB_CONCURENT_LISTS;x++) {
			synchronized(descrLists[x]) {
				Vector descrList=descrLists[x];
				for (int y=0;y<descrList.size();y++) {
					ResourceContainer tmpDescr = (ResourceContainer)descrList.elementAt(y);
					if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer(" - check one? ").append("islocal (description) ").append(tmpDescr.isLocal()).append(", only match with local descr if request is not local - is local request ? ").append(isLocalRequest).toString());} //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					// Stored local entries match any request, while remote cached entries are
					// offered only to local requests.
					if (tmpDescr.isLocal() || isLocalRequest) {
						ResourceDescription resStored = tmpDescr.getRes();
						if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer(" - compare with ").append(resStored.getUID()).toString());} //$NON-NLS-1$
						for (int i=0;i<requests.length;i++) {
							ResourceDescription request = requests[i];
							if (DescriptionMatcher.matches(request, resStored)) {
								if (Log.DEBUG_MODE) {LOG.trace(" - yes, add");} //$NON-NLS-1$
								res.addElement(tmpDescr.getRes());
								// Stops after the first matching request, so each stored entry
								// appears at most once in the result.
								break;
							}
						}
					}
				}
			}
		}
		if (Log.DEBUG_MODE) {LOG.info(new StringBuffer(" - return matching resources nb ").append(res.size()).toString());} //$NON-NLS-1$
		return res;
	}

	/**
	 * Empties every list, calling deleteResource for each removed entry.
	 */
	public boolean unregisterAll() {
		if (Log.DEBUG_MODE) {LOG.info(" - unregister all");} //$NON-NLS-1$
		for (int x=0;x<NB_CONCURENT_LISTS;x++) {
			synchronized(descrLists[x]) {
				Vector descrList=descrLists[x];
				for (int y=0;y<descrList.size();y++) {
					ResourceContainer tmpDescr = (ResourceContainer)descrList.elementAt(y);
					descrList.removeElementAt(y);
					y--;
					deleteResource(tmpDescr);
				}
			}
		}
		return true;
	}

	/**
	 * Remove all saved  resources from the specified user.
	 * @param userId Users unique id
	 */
	public void unregisterAllOwner(String userId) {
		// A null or empty userId removes nothing.
		if (userId != null && !userId.equals("")) { //$NON-NLS-1$
			if (Log.DEBUG_MODE) {LOG.info(new StringBuffer(" - unregister all in store from user ").append(userId).toString());} //$NON-NLS-1$
			for (int x=0;x<NB_CONCURENT_LISTS;x++) {
				synchronized(descrLists[x]) {
					Vector descrList=descrLists[x];
					for (int y=0;y<descrList.size();y++) {
						ResourceContainer tmpDescr = (ResourceContainer)descrList.elementAt(y);
						if (Log.DEBUG_MODE) {LOG.info(new StringBuffer(" - compare wih res from user ").append(tmpDescr.getUserId()).toString());} //$NON-NLS-1$
						// Entries with a null owner never match, since equals(null) is false.
						if (userId.equals(tmpDescr.getUserId())) {
							if (Log.DEBUG_MODE) {LOG.info(" - removing");} //$NON-NLS-1$
							descrList.removeElementAt(y);
							y--;
							deleteResource(tmpDescr);
						}
					}
				}
			}
		}
	}

	/**
	 * unregister all resources NOT from userId
	 * @param userId the user whose resources are kept
	 */
	public void unregisterAllFromOthers(String userId) {
		// A null or empty userId keeps everything; otherwise entries with a null owner are removed
		// too.
		if (userId != null && !userId.equals("")) { //$NON-NLS-1$
			if (Log.DEBUG_MODE) {LOG.info(new StringBuffer(" - unregister all NOT from user ").append(userId).toString());} //$NON-NLS-1$
			for (int x=0;x<NB_CONCURENT_LISTS;x++) {
				synchronized(descrLists[x]) {
					Vector descrList=descrLists[x];
					for (int y=0;y<descrList.size();y++) {
						ResourceContainer tmpDescr = (ResourceContainer)descrList.elementAt(y);
						if (!userId.equals(tmpDescr.getUserId())) {
							descrList.removeElementAt(y);
							y--;
							deleteResource(tmpDescr);
						}
					}
				}
			}
		}
	}

	/**
	 * Remove matching remote entries 
	 * @param request the request to match remote entries against
	 */
	public void removeMatchingCacheEntries(ResourceDescription request) {
		if (request==null) {return;}
		if (Log.DEBUG_MODE) {LOG.trace(" - discover resource ");} //$NON-NLS-1$
		for (int x=0;x<NB_CONCURENT_LISTS;x++) {
			synchronized(descrLists[x]) {
				Vector descrList=descrLists[x];
				for (int y=0;y<descrList.size();y++) {
					ResourceContainer tmpDescr = (ResourceContainer)descrList.elementAt(y);
					// Only remote entries are removed; local entries stay even when they match.
					if (DescriptionMatcher.matches(request, tmpDescr.getRes()) && !tmpDescr.isLocal()) {
						descrList.removeElementAt(y);
						y--;
						deleteResource(tmpDescr);
					}
				}
			}
		}
	}

	/**
	 * True only when an entry with this uid was found and belongs to userId.
	 */
	public boolean removeResource(String userId, String uid) {
		if (removeResource(userId, uid, true)!=null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean removeResource(String uid) {
		// The empty user id is ignored because the owner check is turned off.
		if (removeResource("", uid, false)!=null) { //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the removed container or null; with checkUserId set, a null or empty userId is
	 * refused before any search.
	 */
	protected ResourceContainer removeResource(String userId, String uid, boolean checkUserId) {
		if (checkUserId && (userId==null || userId.equals(""))) {return null;} //$NON-NLS-1$
		if (uid==null || uid.equals("")) {return null;} //$NON-NLS-1$
		if (Log.DEBUG_MODE) {LOG.info(new StringBuffer(" - unregister resource ").append(uid).toString());} //$NON-NLS-1$
		if (uid==null || uid.equals("")) {return null;} //$NON-NLS-1$
		for (int x=0;x<NB_CONCURENT_LISTS;x++) {
			synchronized(descrLists[x]) {
				Vector descrList=descrLists[x];
				for (int y=0;y<descrList.size();y++) {
					ResourceContainer tmpDescr = (ResourceContainer)descrList.elementAt(y);
					if (tmpDescr.getRes().getUID().equals(uid)) {
						// only allow removal from the owner
						if (checkUserId && !userId.equals(tmpDescr.getUserId()))	{return null;}
						// No index step-back is needed because the method returns right after this
						// removal.
						descrList.removeElementAt(y);
						deleteResource(tmpDescr);
						return tmpDescr;
					}
				}
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if (Log.DEBUG_MODE) {LOG.debug( new StringBuffer("Cleaner of : ").append(instanceID).append(" is started with cleaner delay : ").append(cleanerDelay).toString());} //$NON-NLS-1$ //$NON-NLS-2$
		// Locks the store so a sweep cannot interleave with addResource or terminate.
		synchronized(this) {
			int x,y;
			for (x=0;x<NB_CONCURENT_LISTS;x++) {
				synchronized(descrLists[x]) {
					Vector descrList=descrLists[x];
					for (y=0;y<descrList.size();y++) {
						ResourceContainer tmpDescr = (ResourceContainer)descrList.elementAt(y);
						int left=tmpDescr.getDuration();
						// Durations are seconds left; for example 70 with a 30-second delay
						// becomes 40, then 10, then -20, and the entry is removed on the fourth
						// sweep.
						if (left<=0) {
							if (Log.DEBUG_MODE) {LOG.info(new StringBuffer(" - remove outdated description ").append(tmpDescr.getRes().getUID()).toString());} //$NON-NLS-1$
							// Removes the entry without calling deleteResource, unlike the other
							// removal paths.
							descrList.removeElementAt(y);
							y--;
						} else {
							left=left-cleanerDelay;
							tmpDescr.setDuration(left);
						}
					}
				}
			}
		}
		if (Log.DEBUG_MODE) {LOG.warn(" - loop for active resource removal terminated");} //$NON-NLS-1$
	}

	/**
	 * Requires init to have run, since cleanerTimer is created there; entries are cleared before
	 * the timer is cancelled.
	 */
	public synchronized void terminate() {
        unregisterAll();
        cleanerTimer.cancel();
	}

	protected String newUid() {
		// Builds "uid_" plus instanceID plus "_ST_" plus the counter, for example instance "A"
		// with counter 5 gives "uid_A_ST_5", and then increments the counter.
		String newuid = new StringBuffer("uid_").append(instanceID).append("_ST_").append(cptUid++).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (Log.DEBUG_MODE) {LOG.info(new StringBuffer(" - new uid generated for resource ").append(newuid).toString());} //$NON-NLS-1$
		return newuid;
	}

}
