/*
 * Keeps an in-memory cache of groups, root items, user profiles and group memberships, filled from
 * a persistence class loaded by name when the single instance is built, and sends changes to that
 * storage as it updates the cache. Objects passed in or handed back go through a fresh object's
 * clone method, so callers work on separate instances from the ones held in the maps. Sub-object
 * ids take the form "owner#millis#counter" and membership ids take the form "user_group".
 * Validation checks that the part of an id before its first '#' equals the owning root id.
 * Filters, partner-to-filter assignments and the active personal profile live in one ConfigInfo
 * object, which is saved whole after each change to it.
 */
package org.sysavex.partnership.data;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.partnership.PartnershipManager;
import org.sysavex.partnership.PersistencyInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * 
 * Class PartnershipManagerImpl manages groups, user profiles, memberships
 * and filters, backed by a persistent storage
 * 
 */
public class PartnershipManagerImpl implements PartnershipManager {
	/**
	 * Used only for the debug messages written while profile ids are checked.
	 */
	private static final IbiLoggerInterface LOG = Log.getLog(PartnershipManagerImpl.class.getName());
	/**
	 * Id of the group created by createDefaultItems; updateUserProfile also enrolls each newly
	 * stored profile in this group.
	 */
	private static final	String CONTACT_GROUP_ID = "Contact";
	

	/**
	 * Created lazily by getInstance and reset by terminateInstance; both are static synchronized,
	 * so they lock on the class object.
	 */
	private static PartnershipManagerImpl singleton = null;
	private PersistencyInterface persistentStorage;

	/**
	 * Entries added by this class are keyed by group id.
	 */
	private Hashtable groups;
	/**
	 * Entries added by this class are keyed by the profile oid, which is the user id itself.
	 */
	private Hashtable users;
	/**
	 * Entries added by this class are keyed by the membership oid, as in "alice_team".
	 */
	private Hashtable memberships;
	/**
	 * Holds root GroupItems keyed by their own oid; child items travel inside their root and are
	 * not entered separately.
	 */
	private Hashtable items;

	/**
	 * Appended to every generated id so that two ids made in the same millisecond still differ. It
	 * starts at zero for each new instance, so across restarts the millisecond part keeps ids
	 * apart.
	 */
	private int counter = 0;

	private ConfigInfo pmConfig = null;

	/**
	 * Private so that instances are only obtained through getInstance.
	 */
	private PartnershipManagerImpl() {
		try {
			// The storage implementation is picked by a fixed class name at run time. If that
			// class cannot be found, instantiated or accessed, the process exits with status -1.
			persistentStorage = (PersistencyInterface)
			Class.forName("org.sysavex.partnership.PersistencyStorage").newInstance();
			persistentStorage.initPersistentStorage();
		}
		catch (InstantiationException e) {
			System.exit(-1);
		} catch (IllegalAccessException e) {
			System.exit(-1);
		} catch (ClassNotFoundException e) {
			System.exit(-1);
		}
		// The maps are loaded before the configuration because initConfiguration may call
		// createDefaultItems, which writes into them.
		preloadInformation();
		initConfiguration();
	}

	/**
	 * Builds the instance on the first call, so that call also loads storage and may create the
	 * defaults.
	 */
	public synchronized static PartnershipManagerImpl getInstance() {
		if (singleton == null)
			singleton = new PartnershipManagerImpl();
		
		return singleton;
	}


	/**
	 * Empties the caches and drops the instance without touching storage, so the next getInstance
	 * reloads everything from storage. Does nothing if no instance exists.
	 */
	public synchronized static void terminateInstance() {
		if (singleton == null)
			return;
		
		singleton.groups.clear();
		singleton.users.clear();
		singleton.memberships.clear();
		singleton.items.clear();
		singleton = null;
		return;
	}
	
	/**
	 * The returned Param is only built, not stored. Its id is the owner id plus a time and counter
	 * suffix, e.g. owner "bob" gives "bob#1234#0". The owner id must pass the root character rule,
	 * which forbids '#'.
	 */
	public synchronized Param createParam(String ownerId) throws InvalidParameterException {
		checkInvalidCharactersRoot(ownerId);
		Param res = new Param(newId(ownerId));
		return res;
	}
	
	/**
	 * Same pattern as createParam: checks the owner id, builds the object and gives it a
	 * "userId#millis#counter" oid; nothing is cached or saved.
	 */
	public synchronized Address createAddress(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		Address res = new Address();
		res.setOid(newId(userId));
		return res;
	}
		
	public synchronized Company createCompany(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		Company res = new Company();
		res.setOid(newId(userId));
		return res;	
	}
		
	public synchronized Device createDevice(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		Device res = new Device();
		res.setOid(newId(userId));
		return res;	
	}
	
	/**
	 * Rejects a group id already known to the cache or storage. The container's oid is the bare
	 * group id, while its new root item gets "groupId#millis#counter". Nothing is stored until
	 * updateGroup is called.
	 */
	public synchronized GroupContainer createGroupContainer(String groupId) throws InvalidParameterException {
		checkInvalidCharactersRoot(groupId);
		checkNewGroup(groupId);
		GroupItem item = createGroupItem(groupId);
		GroupContainer res = new GroupContainer(item);
		res.setOid(groupId);
		return res;	
	}
	
	public synchronized GroupItem createGroupItem(String groupId) throws InvalidParameterException {
		checkInvalidCharactersRoot(groupId);
		GroupItem res = new GroupItem();
		res.setOid(newId(groupId));	
		return res;	
	}
	
	/**
	 * The oid is "userId_groupId", e.g. "alice_team". Only the cache is checked for an existing
	 * membership, and the new object is neither cached nor saved here.
	 */
	public synchronized GroupMembership createGroupMembership(String userId, String groupId) throws InvalidParameterException {
		checkInvalidCharactersRoot(groupId);
		checkInvalidCharactersRoot(userId);
		String membId = newMembId(userId, groupId);
		if (memberships.containsKey(membId)) {
		  throw new InvalidParameterException("existing membership");
		}
		GroupMembership res = new GroupMembership();	
		res.setUserId(userId);
		res.setGroupId(groupId);
		res.setOid(membId);
		return res;	
	}
	
	/**
	 * The item id may contain '#', so it is checked with the looser rule. Its part before the
	 * first '#' must then pass the root rule. An item id without '#' makes getRootId return null,
	 * and the root check then throws "null parameter". For user "bob" and item "team#5#1" the oid
	 * becomes "bob#team#millis#counter".
	 */
	public synchronized ItemMembership createItemMembership(String userId, String groupItemId) throws InvalidParameterException {
		checkInvalidCharactersNotRoot(groupItemId);
		String groupId = getRootId(groupItemId);
		checkInvalidCharactersRoot(groupId);
		checkInvalidCharactersRoot(userId);
		ItemMembership res = new ItemMembership();	
		res.setOid(newId(userId, groupId));
		res.setGroupItemId(groupItemId);
		return res;	
	}
		
	public synchronized Phone createPhone(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		Phone res = new Phone();
		res.setOid(newId(userId));
		return res;	
	}

	/**
	 * Unlike other objects, a profile's oid is the user id itself with no suffix. This is what
	 * lets sub-object ids be checked against it later. The id must be unknown to both the cache
	 * and storage.
	 */
	public synchronized UserProfile createUserProfile(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		checkNewUser(userId);
		UserProfile res = new UserProfile();
		res.setOid(userId);
		return res;	
	}
			
	public synchronized Web createWeb(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		Web res = new Web();
		res.setOid(newId(userId));
		return res;	
	}
	
	/**
	 * Before anything is stored, every nested sub-object id must start with this user's id before
	 * '#' and be unique within the profile. A profile not in the cache is inserted; an existing
	 * one is overwritten.
	 */
	public synchronized void updateUserProfile(UserProfile user) throws InvalidParameterException {
		if (user == null)
			throw new InvalidParameterException("null parameter");
		checkInvalidCharactersRoot(user.getOid());
		checkValidIds(user, new Hashtable());
		UserProfile currentObj = (UserProfile)users.get(user.getOid());
		if (currentObj == null) {
			// New profile: the copy is saved and cached, and then a membership in the contact
			// group is built, cached and saved. Any exception in this block is only printed. If
			// the membership already exists, the profile stays stored and no second membership is
			// added.
			try {
				UserProfile tmpUser = new UserProfile();
				tmpUser.clone(user);
				persistentStorage.saveProfile(tmpUser);
				users.put(user.getOid(), tmpUser);
				GroupMembership tmpMember =
					createGroupMembership(tmpUser.getOid(), CONTACT_GROUP_ID);
				memberships.put(tmpMember.getOid(), tmpMember);
				persistentStorage.saveMembership(tmpMember);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Existing profile: storage is written first, then the cached object is updated in
			// place through clone, so the map keeps the same instance.
			try {
				persistentStorage.saveProfile(user);
				currentObj.clone(user);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes the profile from storage and the cache, then deletes every membership whose user id
	 * matches, both in storage and in the cache.
	 */
	public synchronized void deleteUserProfile(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		UserProfile tmpObj = (UserProfile)users.get(userId);
		persistentStorage.deleteProfile(tmpObj);
		users.remove(userId);
		Enumeration e = memberships.elements();
		while (e.hasMoreElements()) {
			GroupMembership tmpMember = (GroupMembership)e.nextElement();
			if (tmpMember.getUserId().equals(userId)) {
				persistentStorage.deleteMembership(tmpMember);
				memberships.remove(tmpMember.getOid());
			}
		}
	}
	
	/**
	 * Only the cache is consulted; a profile that exists only in storage is reported as unknown.
	 */
	public synchronized UserProfile getUserProfile(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		if (!users.containsKey(userId)) {
			throw new InvalidParameterException("unknown user");	
		}
		UserProfile tmpObj = new UserProfile();
		tmpObj.clone((UserProfile)users.get(userId));
		return tmpObj;
	}
	

	/**
	 * Retrieves all of the members (UserProfile) in a group. 
	 * @param groupId is the Group's unique identifier.
	 * @return A Vector of UserProfile's
	 * @throws InvalidParameterException; 
	 */
	public Vector getMembers(String groupId) throws InvalidParameterException {
		// Not declared synchronized, unlike the other group readers, although it reads the shared
		// maps and may remove cache entries.
		checkInvalidCharactersRoot(groupId);
		// check existence	       
		if (!groups.containsKey(groupId)) {
		  throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
		}

		// collect copies of the member profiles
	        Vector res = new Vector();
		Enumeration e = memberships.elements();
		while (e.hasMoreElements()) {
			GroupMembership tmpMember = (GroupMembership)e.nextElement();
			// create list of members
			if (tmpMember.getGroupId().equals(groupId)) {
				// A membership whose user is missing from the cache is removed from the cache
				// only; the stored membership stays.
				UserProfile srcProf = (UserProfile)users.get(tmpMember.getUserId());
				if (srcProf != null) {
					// so that access to users is not mutable
					// by using references to memebers in groups
					UserProfile resProf = new UserProfile();
					resProf.clone(srcProf);
					res.addElement(resProf);
				}
				else {
				  // remove from memberships, partner users got lost 
				  memberships.remove(tmpMember.getOid());
				}
			}
		}		
		return res;
	}
	
	/**
	 * Same scan as getMembers, but the active personal profile is left out, so the result holds
	 * only the other members.
	 */
	public synchronized Vector getPartners(String groupId) throws InvalidParameterException {
		checkInvalidCharactersRoot(groupId);
		// check existence	       
		if (!groups.containsKey(groupId)) {
		  throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
		}

		// Reads the active profile through getUserProfile, so it requires a configuration with an
		// active id known to the cache.
		String puserId = getActivePersonalProfile().getOid();
		Vector res = new Vector();
		Enumeration e = memberships.elements();
		while (e.hasMoreElements()) {
			GroupMembership tmpMember = (GroupMembership)e.nextElement();
			// create list of members
			if (tmpMember.getGroupId().equals(groupId)) { 
				if (!tmpMember.getUserId().equals(puserId)) {
					UserProfile srcProf = (UserProfile)users.get(tmpMember.getUserId());
					UserProfile resProf = new UserProfile();
					resProf.clone(srcProf);
					res.addElement(resProf);
				}
			}
		}		
		return res;
	}
	
	/**
	 * Returns a copy of the profile named in the configuration, or null when no configuration is
	 * loaded.
	 */
	public UserProfile getActivePersonalProfile() throws InvalidParameterException {
		if (pmConfig == null)
			return null;
		
		return getUserProfile(pmConfig.activePersonalProfileId);
	}
	
	/**
	 * preloadUser only confirms that the user exists in the cache or storage; it does not add the
	 * user to the cache. A user held only in storage therefore passes that step and then fails the
	 * containsKey check.
	 */
	public void setActivePersonalProfile(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		preloadUser(userId);
		if (users.containsKey(userId) == false) {
			throw new InvalidParameterException("Invalid user id");
		}
		
		// The id is added to the personal list once, and it becomes the active one; the whole
		// config is then saved.
		if (pmConfig.personalProfileIds.contains(userId) == false)
			pmConfig.personalProfileIds.addElement(userId);
		
		pmConfig.activePersonalProfileId = userId;
		persistentStorage.saveConfig(pmConfig);
	}
	
	/**
	 * Marks a cached profile as personal without making it active. The config is saved only when
	 * the list actually grows.
	 */
	public void setProfilePersonal(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		preloadUser(userId);
		if (users.containsKey(userId) == false) {
			throw new InvalidParameterException("Invalid user id");
		}
		
		if (pmConfig.personalProfileIds.contains(userId) == false) {
			pmConfig.personalProfileIds.addElement(userId);
			persistentStorage.saveConfig(pmConfig);
		}
	}
		
	/**
	 * synchronized delete operation, deletes all references to the Groups, as well as group membership references
	 * @param groupId is the Group's unique identifier.
	 * @throws InvalidParameterException
	 */
	public synchronized void deleteGroup(String groupId) throws InvalidParameterException {
		// Deletes the container from storage and the cache, then every membership with this group
		// id. Root items in the items map are not touched here.
		checkInvalidCharactersRoot(groupId);
		if (!groups.containsKey(groupId)) {
			throw new InvalidParameterException(MSG_UNKNOWN_GROUP);	
		}
		GroupContainer tmpObj = (GroupContainer)groups.get(groupId);
		persistentStorage.deleteGroup(tmpObj);
		groups.remove(groupId);
		Enumeration e = memberships.elements();
		while (e.hasMoreElements()) {
			GroupMembership tmpMember = (GroupMembership)e.nextElement();
			if (tmpMember.getGroupId().equals(groupId)) {
				persistentStorage.deleteMembership(tmpMember);
				memberships.remove(tmpMember.getOid());
			}
		}
	}
	
	
	/**
	 * Validates the group id and then works on copies. A new group must carry no root item. An
	 * existing group may keep its root id or clear it, but may not switch to a different one;
	 * switching root items requires the two-argument overload.
	 */
	public synchronized void updateGroup(GroupContainer group) throws InvalidParameterException {
		if (group == null)
			throw new InvalidParameterException("null parameter");
		checkInvalidCharactersRoot(group.getOid());
		GroupContainer tmpGroup = new GroupContainer();
		tmpGroup.clone(group);
		String groupId = tmpGroup.getOid();
		GroupContainer groupCopy = new GroupContainer();
		groupCopy.clone(tmpGroup);
		GroupContainer currentObj = (GroupContainer)groups.get(groupId);
		if (currentObj == null) {
			String newRootId = tmpGroup.getRootItemId();
			// new group cannot have any root item
			if (!newRootId.equals("")) {
				throw new InvalidParameterException(
					"Cannot update group with invalid root item");	
			}
			persistentStorage.saveGroup(groupCopy);
			groups.put(groupId, groupCopy);
		}
		else {
			String oldRootId = currentObj.getRootItemId();
			String newRootId = tmpGroup.getRootItemId();
					
			// cannot replace root item by using simple updateGroup
			if (!oldRootId.equals(newRootId) && !newRootId.equals("")) {
				throw new InvalidParameterException(
					"Cannot update group with modified root item");
			}
			else if (newRootId.equals("") && !oldRootId.equals(""))
				removeAllItemMemberships(groupId);

			// The stored group is replaced by deleting it and saving the copy, under the same
			// group id.
			persistentStorage.deleteGroup(currentObj);
			groups.remove(groupId);
			persistentStorage.saveGroup(groupCopy);
			groups.put(groupId, groupCopy);
		}
	}
	
	/**
	 * Stores a group together with its root item tree. The root item id must start with the group
	 * id. Then every item in the tree must have exactly the group id before its first '#', and no
	 * id may repeat.
	 */
	public synchronized void updateGroup(GroupContainer group, GroupItem rootItem) throws InvalidParameterException {
		if (group == null)
			throw new InvalidParameterException("null parameter");
		if (rootItem == null)
			throw new InvalidParameterException("null parameter");
		checkInvalidCharactersRoot(group.getOid());
		checkInvalidCharactersNotRoot(rootItem.getOid());
		// startsWith alone would accept "teamx#1#0" for group "team"; checkValidIds then compares
		// the whole part before '#', which refuses it.
		if (!rootItem.getOid().startsWith(group.getOid()))
			throw new InvalidParameterException("invalid oid");
		checkValidIds(rootItem, group.getOid(), new Hashtable());
		String groupId = group.getOid();
		GroupContainer groupCopy = new GroupContainer();
		groupCopy.clone(group);
		GroupItem rootItemCopy = new GroupItem();
		rootItemCopy.clone(rootItem);
		// The stored group points at its root item by oid only; the item tree itself is kept in
		// the items map and saved separately.
		groupCopy.setRootItem(rootItemCopy.getOid());
		GroupContainer currentObj = (GroupContainer)groups.get(groupId);
		if (currentObj == null) {
			persistentStorage.saveGroup(groupCopy);
			groups.put(groupId, groupCopy);
			persistentStorage.saveRootItem(rootItemCopy);
			items.put(rootItemCopy.getOid(), rootItemCopy);
		}
		else {
			String oldRootId = currentObj.getRootItemId();
			// group updated with a different root object
			if (!oldRootId.equals(rootItemCopy.getOid())) {
				persistentStorage.deleteGroup(currentObj);
				groups.remove(groupId);
				persistentStorage.saveGroup(groupCopy);
				groups.put(groupId, groupCopy);
			}
			// When an old root existed, item ids present in the old tree but absent from the new
			// one lose their membership registrations. Then the old root item is deleted, before
			// the new tree is saved below.
			if (!oldRootId.equals("")) {
				GroupItem tmpObjItem = (GroupItem)items.get(oldRootId);
				Vector removedItemsIds = getRemovedItemIds(tmpObjItem, rootItemCopy);
				removeItemMemberships(groupId, removedItemsIds);
				persistentStorage.deleteRootItem(tmpObjItem);
				items.remove(tmpObjItem.getOid());
			}
			persistentStorage.saveRootItem(rootItemCopy);
			items.put(rootItemCopy.getOid(), rootItemCopy);
		}
	}
	
	/**
	 * Returns copies of all cached groups, in the Hashtable's enumeration order.
	 */
	public synchronized Vector getGroups() throws InvalidParameterException {
		Vector res = new Vector();
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			GroupContainer tmpGroup = (GroupContainer) e.nextElement();
			GroupContainer tmpGroup2 = new GroupContainer();
			tmpGroup2.clone(tmpGroup);
			res.addElement(tmpGroup2);
		}
		return res;
	}
	
	/**
	 * synchronized method that retrieves a group object 
	 * @param groupId is the Group's unique identifier.
	 * @return GroupContainer 
	 * @throws InvalidParameterException
	 */	
	public synchronized GroupContainer getGroup(String groupId) throws InvalidParameterException {
		// After the containsKey check the value is found by scanning the values for a matching
		// oid. The copy is built on a container created with a null root item before clone fills
		// it.
		checkInvalidCharactersRoot(groupId);
		if(!groups.containsKey(groupId))
			throw new InvalidParameterException("unknown group");
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			GroupContainer tmpGroup = (GroupContainer) e.nextElement();
			if (groupId.equals(tmpGroup.getOid())) {
				GroupContainer res = new GroupContainer(null);
				res.clone(tmpGroup);
				return res;
			}
		}
		throw new InvalidParameterException("Unknown group");
	}
	
	/**
	 * synchronized method that returns group info based on a membership
	 * @param userId is the User's unique identifier.
	 * @return a Vector of GroupContainer's referenced by a membership
	 * @throws InvalidParameterException 
	 */
	public synchronized Vector getUserGroups(String userId) throws InvalidParameterException {
		// Lists a copy of the group for each cached membership of the user, so a user in three
		// groups gets three entries.
		checkInvalidCharactersRoot(userId);
		if (!users.containsKey(userId)) {
			throw new InvalidParameterException("unknown user");
		}
		Vector res = new Vector();
		Enumeration e = memberships.elements();
		while (e.hasMoreElements()) {
			GroupMembership tmpMember = (GroupMembership)e.nextElement();
			if (tmpMember.getUserId().equals(userId)) {
				GroupContainer tmpGroup = (GroupContainer)groups.get(tmpMember.getGroupId());
				GroupContainer tmpGroup2 = new GroupContainer();
				tmpGroup2.clone(tmpGroup);
				res.addElement(tmpGroup2);
			}
		}
		return res;
	}
	
	/**
	 * synchronized method that retrieves a group's root item object
	 * @param groupId is the GroupContainer's unique identifier
	 * @throws InvalidParameterException 
	 */
	public synchronized GroupItem getGroupRootItem(String groupId) throws InvalidParameterException {
		// Returns null when the group has no root item, or when its root id has no entry in the
		// items map; otherwise it returns a copy.
		checkInvalidCharactersRoot(groupId);
		if (!groups.containsKey(groupId)) {
			throw new InvalidParameterException("unknown group");
		}
		GroupContainer tmpObj = (GroupContainer)groups.get(groupId);
		String itemId = tmpObj.getRootItemId();
		if (itemId.equals("")) {
			return null;
		}
		GroupItem tmpObjItem = (GroupItem)items.get(itemId);
		
		if(tmpObjItem == null) 
			return null;

		GroupItem res = new GroupItem();
		res.clone(tmpObjItem);
		return res;
	}
	
	/**
	 * The key is built the same way as newMembId, "userId_groupId", and the membership is removed
	 * from storage and the cache.
	 */
	public synchronized void deleteMembership(String userId, String groupId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		checkInvalidCharactersRoot(groupId);
		String membId = new StringBuffer(userId).append("_").append(groupId).toString();
		if (!memberships.containsKey(membId)) {
			throw new InvalidParameterException("unknown membership");	
		}

		GroupMembership tmpObj = (GroupMembership)memberships.get(membId);
		persistentStorage.deleteMembership(tmpObj);
		memberships.remove(membId);
	}
	
	/**
	 * Returns copies of the cached memberships whose group id matches; changing them has no effect
	 * until they are passed to updateMembership.
	 */
	public synchronized Vector getGroupMemberships(String groupId) throws InvalidParameterException {
		checkInvalidCharactersRoot(groupId);
		if (!groups.containsKey(groupId)) {
			throw new InvalidParameterException("unknown group");
		}
		Vector res = new Vector();
		Enumeration e = memberships.elements();
		while (e.hasMoreElements()) {
			GroupMembership tmpMember = (GroupMembership)e.nextElement();
			if (tmpMember.getGroupId().equals(groupId)) {
				GroupMembership tmp = new GroupMembership();
				tmp.clone(tmpMember);
				res.addElement(tmp);
			}
		}	
		return res;
	}
		
	/**
	 * Same as getGroupMemberships, filtered on the user id instead.
	 */
	public synchronized Vector getUserMemberships(String userId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		if (!users.containsKey(userId)) {
			throw new InvalidParameterException("unknown user");
		}
		Vector res = new Vector();
		Enumeration e = memberships.elements();
		while (e.hasMoreElements()) {
			GroupMembership tmpMember = (GroupMembership)e.nextElement();
			if (tmpMember.getUserId().equals(userId)) {
				GroupMembership tmp = new GroupMembership();
				tmp.clone(tmpMember);
				res.addElement(tmp);
			}
		}	
		return res;
	}
	
	/**
	 * The preload calls only check that the user and group exist in the cache or storage. The
	 * membership is then found by comparing the user and group fields rather than by its key.
	 */
	public synchronized GroupMembership getMembership(String userId, String groupId) throws InvalidParameterException {
		checkInvalidCharactersRoot(userId);
		checkInvalidCharactersRoot(groupId);
		preloadUser(userId);
		preloadGroup(groupId);
			
		GroupMembership tmpMember = null;
		Enumeration e = memberships.elements();
		while (e.hasMoreElements()) {
			tmpMember = (GroupMembership)e.nextElement();
			if ((tmpMember.getUserId().equals(userId)) && (tmpMember.getGroupId().equals(groupId)))
				{
				GroupMembership res = new GroupMembership();
				res.clone(tmpMember);
				return res;
			}
		}
		
		throw new InvalidParameterException("No membership");
	}
	
	/**
	 * The membership oid, user id and group id must all pass the root character rule; '_' is
	 * allowed, so "alice_team" passes. In both branches a copy is saved and then put under the
	 * membership's oid, replacing any cached entry.
	 */
	public synchronized void updateMembership(GroupMembership membership) throws InvalidParameterException {
		if (membership == null)
			throw new InvalidParameterException();
		checkInvalidCharactersRoot(membership.getOid());
		checkInvalidCharactersRoot(membership.getUserId());
		checkInvalidCharactersRoot(membership.getGroupId());
		GroupMembership currentObj = (GroupMembership)memberships.get(membership.getOid());
		if (currentObj == null) {
			GroupMembership tmpMembership = new GroupMembership();
			tmpMembership.clone(membership);
			persistentStorage.saveMembership(tmpMembership);
			memberships.put(membership.getOid(), tmpMembership);
		}
		else {
			GroupMembership tmpMembership = new GroupMembership();
			tmpMembership.clone(membership);
			persistentStorage.saveMembership(tmpMembership);
			memberships.put(membership.getOid(), tmpMembership);
		}
	}
	
	/**
	 * The import methods only parse XML into new objects through XMLUtils; nothing is validated,
	 * cached or saved until an update method is called.
	 */
	public synchronized GroupContainer importGroup(String xmlGroup) {
		return XMLUtils.loadGroupContainerFromXMLString(xmlGroup);
	}
	
	public synchronized GroupMembership importMembership(String xmlMembership) {
		return XMLUtils.loadGroupMembershipFromXMLString(xmlMembership);
	}
		
	public synchronized UserProfile importUserProfile(String xmlProfile) {
		return XMLUtils.loadUserProfileFromXMLString(xmlProfile);
	}
	
	public synchronized GroupItem importGroupItem(String xmlGroupItem) {
		return XMLUtils.loadGroupItemFromXMLString(xmlGroupItem);
	}
	
	/**
	 * The export methods serialise through XMLUtils and return the text; they read only the object
	 * passed in.
	 */
	public synchronized String exportMembership(GroupMembership membership) {
		StringBuffer strbuf = XMLUtils.toXMLString(membership);
		return strbuf.toString();
	}
	
	public synchronized String exportUserProfile(UserProfile user) {
		StringBuffer strbuf = XMLUtils.toXMLString(user);
		return strbuf.toString();
	}
	
	/**
	 * Exports the active filtered view of the personal profile named in the filter. This may first
	 * prune the filter's oids and save it, through getFilteredProfile.
	 */
	public synchronized String exportFilteredUserProfile(Filter filter) throws InvalidParameterException {
		UserProfile up = getFilteredProfile(filter);
		StringBuffer strbuf = XMLUtils.toXMLString(up);
		return strbuf.toString();
	}
	
	public synchronized String exportGroup(GroupContainer group) {
		StringBuffer strbuf = XMLUtils.toXMLString(group);
		return strbuf.toString();
	}
	
	public synchronized String exportGroupItem(GroupItem groupitem) {
		StringBuffer strbuf = XMLUtils.toXMLString(groupitem);
		return strbuf.toString();
	}
	
	/**
	 * Wipes storage and all caches, saves a fresh empty configuration, and then rebuilds the
	 * contact group and a new default personal profile.
	 */
	public synchronized void deleteAll() {
		persistentStorage.deleteAllObjects();
		this.groups.clear();
		this.users.clear();
		this.memberships.clear();
		this.items.clear();
		pmConfig = new ConfigInfo();
		persistentStorage.saveConfig(pmConfig);
		createDefaultItems();
	}
	
	// PRIVATE OPERATIONS
	
	private void createDefaultItems() {
		// The contact group is stored before the profile, because updateUserProfile enrolls a new
		// profile in that group. The default id is "DefaultUser_" plus the current milliseconds,
		// e.g. "DefaultUser_1234". An InvalidParameterException stops the remaining steps and is
		// not reported.
		try {
			long cpt = System.currentTimeMillis();
			String defaultId = new StringBuffer("DefaultUser_").append(cpt).toString();
			GroupContainer contactGroup = createGroupContainer(CONTACT_GROUP_ID);
			updateGroup(contactGroup);
			UserProfile initialProfile = createUserProfile(defaultId);
			updateUserProfile(initialProfile);
			setActivePersonalProfile(defaultId);
		}
		catch (InvalidParameterException e) {

		}
	}
	
	/**
	 * Empties the item registrations of each group membership and writes each one back through
	 * updateMembership, which saves it and replaces the cached entry.
	 */
	private void removeAllItemMemberships(String groupId) throws InvalidParameterException {
		Vector memberships = getGroupMemberships(groupId);
		for (int x = 0; x < memberships.size(); ++x) {
			((GroupMembership)memberships.elementAt(x)).registrations.removeAllElements();
			updateMembership((GroupMembership)memberships.elementAt(x));
		}
	}
	
	/**
	 * Fetches copies of the group's memberships and drops registrations for the given item ids
	 * from each.
	 */
	private void removeItemMemberships(String groupId, Vector itemIds) throws InvalidParameterException {
		Vector memberships = getGroupMemberships(groupId);
		removeItemMemberships(memberships, itemIds);
	}
	
	private void removeItemMemberships(Vector memberships, Vector itemIds) throws InvalidParameterException {
		for (int x = 0; x < memberships.size(); ++x) {
			removeItemMemberships((GroupMembership)memberships.elementAt(x), itemIds);
		}
	}
	
	/**
	 * When a registration matches, it is removed and x steps back one, so the element shifted into
	 * that slot is checked next. The membership is saved once for each registration examined.
	 */
	private void removeItemMemberships(GroupMembership membership, Vector itemIds) throws InvalidParameterException {
		for (int x = 0; x < membership.registrations.size(); ++x) {
			ItemMembership imemb = (ItemMembership)membership.registrations.elementAt(x);
			Enumeration e2 = itemIds.elements();
			while (e2.hasMoreElements()) {
				String id2 = (String)e2.nextElement();
				if (id2.equals(imemb.getGroupItemId())) {
					membership.registrations.removeElementAt(x);
					--x;
				}
			}
			updateMembership(membership);
		}
	}
	
	/**
	 * Collects ids found anywhere in the old tree but nowhere in the new one. For old {r, a, b}
	 * and new {r, b, c} the result is [a]. The comparison is a nested linear scan.
	 */
	private Vector getRemovedItemIds(GroupItem origin, GroupItem replacement) {
		Vector res = new Vector();
		Vector ids1 = new Vector();
		getItemIds(origin, ids1);
		Vector ids2 = new Vector();
		getItemIds(replacement, ids2);
		Enumeration e1 = ids1.elements();
		while (e1.hasMoreElements()) {
			String id1 = (String)e1.nextElement();
			boolean found = false;
			Enumeration e2 = ids2.elements();
			while (e2.hasMoreElements()) {
				String id2 = (String)e2.nextElement();
				if (id2.equals(id1)) {
					found = true;
					break;
				}
			}
			if (!found) {
				res.addElement(id1);
			}
		}
		
		return res;
	}
	
	
	/**
	 * Appends the item's oid and then recurses into its children depth-first, so parents come
	 * before their descendants. A null child list is treated as a leaf.
	 */
	private void getItemIds(GroupItem item, Vector ids) {
		ids.addElement(item.getOid());
		if(item.getChildItems()!=null) {
			Enumeration e = item.getChildItems().elements();
			while (e.hasMoreElements()) {
			GroupItem tmp = (GroupItem)e.nextElement();
			getItemIds(tmp, ids);
			}
		}
	}
	
	/**
	 * When storage has no configuration yet, an empty one is saved and read back, and then the
	 * contact group and default profile are created. An existing configuration is used as loaded.
	 */
	private void initConfiguration() {
		pmConfig = persistentStorage.loadConfig();
		if (pmConfig == null) {
			pmConfig = new ConfigInfo();
			persistentStorage.saveConfig(pmConfig);
			pmConfig = persistentStorage.loadConfig();
			
			createDefaultItems();
		}
	}
	
	/**
	 * Replaces all four maps with what storage returns; the maps are filled only here.
	 */
	private void preloadInformation() {
		items = persistentStorage.loadRootItems();
		groups = persistentStorage.loadGroups();
		users = persistentStorage.loadProfiles();
		memberships = persistentStorage.loadMemberships();
	}
	
	/**
	 * For prefix "bob" this gives "bob#1234#5", where 1234 is the current milliseconds and 5 is
	 * the counter before it is incremented.
	 */
	private String newId(String prefix) {
		return new String(
				new StringBuffer(prefix).
				append("#").
				append(System.currentTimeMillis()).
				append("#").append(counter++).
				toString());
	}
	
	/**
	 * For prefix "bob" and suffix "team" this gives "bob#team#1234#6"; only "bob" counts as the
	 * root part.
	 */
	private String newId(String prefix, String suffix) {
		return new String(new StringBuffer(prefix).
				append("#").append(suffix).append("#").append(System.currentTimeMillis()).append("#").append(counter++).toString());
	}
	
	// SEARCH FOR INCORRECT CHARACTERS, WARNING!, THIS IS LOCALE DEPENDENT,
	// LARGE ALPHABETS, ETC, NEED TO BE TAKEN INTO ACCOUNT ETC.
	private void checkInvalidCharactersRoot(String id) throws InvalidParameterException {
		// Checks the UTF-8 bytes one by one. Any non-ASCII character encodes to bytes with the
		// high bit set, which become large char values and fail every range, so such ids are
		// rejected. Allowed are ASCII letters, digits and "_-@.="; '#' is excluded so a root id
		// can never contain the separator. An empty id passes.
		if (id == null)
			throw new InvalidParameterException("null parameter");
		byte[] stringBytes;
		try {
			stringBytes = id.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new InvalidParameterException("Invalid charset");
		}
		for (int x = 0; x < stringBytes. length; ++x) {
			char c = (char)stringBytes[x];
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') 
			  && (c != '_' && c != '-' && c != '@' && c != '.' && c != '='))
				throw new InvalidParameterException(
					new StringBuffer("Invalid character ").append(c).
						append(" in id, only a-Z A-Z _- @ . = characters allowed").toString());
		}
	}

	/**
	 * Same rule as for root ids, plus '#', so generated sub-object ids such as "team#12#0" pass.
	 */
	private void checkInvalidCharactersNotRoot(String id) throws InvalidParameterException {
		if (id == null)
			throw new InvalidParameterException("null parameter");
		byte[] stringBytes;
		try {
			stringBytes = id.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new InvalidParameterException("null parameter");
		}
		for (int x = 0; x < stringBytes. length; ++x) {
			char c = (char)stringBytes[x];
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') 
			  && (c != '_' && c != '-' && c != '@' && c != '.' && c != '=' && c != '#'))
				throw new InvalidParameterException(
					new StringBuffer("Invalid character ").append(c).
						append(" in id, only a-Z A-Z _- @ . = characters allowed").toString());
		}
	}
	
	/**
	 * Gives "alice_team" for user "alice" and group "team"; deleteMembership builds the same key
	 * inline.
	 */
	private String newMembId(String userId, String groupId) {
		// "userid_groupid"
		return new String(
				new StringBuffer(userId).
				append("_").append(groupId).
				toString());
	}

	/**
	 * For "team#12#0" this returns "team"; for an id without '#' it returns null.
	 */
	private String getRootId(String groupItemId) {
		int subIndex = groupItemId.indexOf('#');
		if (subIndex == -1)
			return null;
			
		return groupItemId.substring(0, subIndex);
	}
	
	/**
	 * Walks the whole item tree with one shared usedIds table, so an id may occur only once
	 * anywhere in the tree. A null item or child is rejected.
	 */
	private void checkValidIds(GroupItem item, String rootId, Hashtable usedIds) throws InvalidParameterException {
		if (item == null)
			throw new InvalidParameterException(MSG_NULL_SUBOBJECT);
		String subId = item.getOid();
		if (!isSubId(rootId, subId))
			throw new InvalidParameterException(
				new StringBuffer("Invalid id in item ").
					append(subId).append(" expecting ").append(rootId).toString());
		if (usedIds.containsKey(item.getOid()))
			throw new InvalidParameterException("Multiple items with same id");
		usedIds.put(item.getOid(), Boolean.TRUE);
		Enumeration e = item.childItems.elements();
		while (e.hasMoreElements()) {
			GroupItem tmp = (GroupItem) e.nextElement();
			if (tmp == null)
				throw new InvalidParameterException(MSG_NULL_SUBOBJECT);
			checkValidIds(tmp, rootId, usedIds);
		} 
	}
	
	/**
	 * Checks each object in the list against the root and records its id in the shared table, so
	 * duplicates are caught across lists too.
	 */
	private void checkValidIds(String rootId, Vector persObjects, Hashtable usedIds) throws InvalidParameterException {
		Enumeration e = persObjects.elements();
		while (e.hasMoreElements()) {
			PersistentObject tmp = (PersistentObject)e.nextElement();
			if (tmp == null)
				throw new InvalidParameterException(MSG_NULL_SUBOBJECT);
			String subId = tmp.getOid();
			if (!isSubId(rootId, subId))
				throw new InvalidParameterException(
					new StringBuffer("Invalid id in sub-object between root ").
						append(rootId).append(" and sub ").append(subId).toString());
			if (usedIds.containsKey(tmp.getOid()))
				throw new InvalidParameterException("Multiple items with same id");
			usedIds.put(tmp.getOid(), Boolean.TRUE);
		}
	}
	
	/**
	 * Single-object form, used for a company's optional address.
	 */
	private void checkValidIds(String rootId, PersistentObject persObject, Hashtable usedIds) throws InvalidParameterException {
		String subId = persObject.getOid();
		if (!isSubId(rootId, subId))
			throw new InvalidParameterException(
				new StringBuffer("Invalid id in sub-object between root ").
					append(rootId).append(" and sub ").append(subId).toString());
		if (usedIds.containsKey(persObject.getOid()))
			throw new InvalidParameterException("Multiple items with same id");
		usedIds.put(persObject.getOid(), Boolean.TRUE);
	}
	
	/**
	 * All lists of the profile, and the phones, web addresses and address of each company, share
	 * one usedIds table. An id repeated anywhere among them is rejected.
	 */
	private void checkValidIds(UserProfile user, Hashtable usedIds) throws InvalidParameterException {
		String rootId = user.getOid();
		if (Log.DEBUG_MODE)
		  LOG.debug("checking IDs for addresses");
		checkValidIds(rootId, user.addresses, usedIds);
		if (Log.DEBUG_MODE)
		  LOG.debug("checking IDs for phones");
		checkValidIds(rootId, user.phones, usedIds);
		if (Log.DEBUG_MODE)
	          LOG.debug("checking IDs for userCompanies");
		checkValidIds(rootId, user.userCompanies, usedIds);
		if (Log.DEBUG_MODE)
	          LOG.debug("checking IDs for userDevices");
		checkValidIds(rootId, user.userDevices, usedIds);
		if (Log.DEBUG_MODE)
	          LOG.debug("checking IDs for webAddresses");
		checkValidIds(rootId, user.webAddresses, usedIds);
		Enumeration e = user.userCompanies.elements();
		while (e.hasMoreElements()) {
			if (Log.DEBUG_MODE)
			  LOG.debug("checking IDs for companies");
			Company tmp = (Company)e.nextElement();
			if (tmp == null)
				throw new InvalidParameterException(MSG_NULL_SUBOBJECT);
			if (Log.DEBUG_MODE)
		          LOG.debug("checking IDs for webAddresses");
			checkValidIds(rootId, tmp.webAddresses, usedIds);
			if (Log.DEBUG_MODE)
		          LOG.debug("checking IDs for phones");
			checkValidIds(rootId, tmp.phones, usedIds);
			if (tmp.address != null) {
			  if (Log.DEBUG_MODE)
			    LOG.debug("checking IDs for address");
			  checkValidIds(rootId, tmp.address, usedIds);
			}
		}
		if (Log.DEBUG_MODE)
		  LOG.debug("done checking IDs");
	}
	
	/**
	 * With root "team", "team#1#0" is accepted, while "teamx#1#0" and a bare "team" are not.
	 */
	private boolean isSubId(String rootId, String subId) { 
		int subIndex = subId.indexOf('#');
		if (subIndex == -1)
			return false;
		String subIdRoot = subId.substring(0, subIndex);
		if (!rootId.equals(subIdRoot))
			return false;
		return true;
	}
	
	/**
	 * Only confirms existence: a group found in storage is not added to the groups map.
	 */
	private void preloadGroup(String groupId) throws InvalidParameterException {
		if (groups.containsKey(groupId))
			return;
		
		GroupContainer group = persistentStorage.getGroup(groupId);
		if (group == null)
			throw new InvalidParameterException(MSG_UNKNOWN_GROUP);
	}

	/**
	 * Inverts preloadGroup: succeeds when the group is unknown to the cache and storage, and
	 * throws when it exists.
	 */
	private void checkNewGroup(String groupId) throws InvalidParameterException {
		try {
			preloadGroup(groupId);
		}
		catch (InvalidParameterException e) {
			return;
		}	
		throw new InvalidParameterException("existing group");
	}
	
	/**
	 * Only confirms existence: a profile found in storage is not added to the users map.
	 */
	private void preloadUser(String userId) throws InvalidParameterException {
		if (users.containsKey(userId))
			return;
		
		UserProfile user = persistentStorage.getUser(userId);
		if (user == null)
			throw new InvalidParameterException(MSG_UNKNOWN_USER);
	}
	
	/**
	 * Inverts preloadUser, in the same way as checkNewGroup.
	 */
	private void checkNewUser(String userId) throws InvalidParameterException {
		try {
			preloadUser(userId);
		}
		catch (InvalidParameterException e) {
			return;
		}
		throw new InvalidParameterException("existing user");
	}
	
	// PARTNER PROFILE'S FILTERS METHODS
	
	public boolean cleanFilter(Filter filter) throws InvalidParameterException {
		// Drops every oid that no longer appears in the current personal profile, editing the
		// filter's own Vector and setting it back. It returns true if anything was removed; the
		// caller decides whether to save.
		if ((filter == null) || (filter.getOids() == null) || (filter.getPersonalProfileId() == null))
			throw new InvalidParameterException("Invalid filter");
		boolean hasChanged = false;
		UserProfile personal = getUserProfile(filter.getPersonalProfileId());
		Vector fullOids = getAllOids(personal);
		Vector oids = filter.getOids();
		for (int x = 0; x < oids.size(); ++x) {
			String tmpOid = (String)oids.elementAt(x);
			if (!existOid(fullOids, tmpOid))
			{
				oids.removeElementAt(x);
				--x;
				hasChanged = true;
			}
		}
		filter.setOids(oids);
		return hasChanged;
	}
	
	/**
	 * The new filter starts with every oid of the profile, so until it is narrowed it exposes the
	 * whole profile. It is not stored until updateFilter.
	 */
	public Filter createFilter(String filterName, UserProfile personalProfile) throws InvalidParameterException {
		Filter tmpFilter = new Filter();
		Vector oids = getAllOids(personalProfile);
		tmpFilter.setOids(oids);
		tmpFilter.setPersonalProfileId(personalProfile.getOid());
		tmpFilter.setName(filterName);
		return tmpFilter;
	}
	
	/**
	 * Removes the filter by name and clears any partner assignment that used it, then saves the
	 * config.
	 */
	public void deleteFilter(Filter filter) throws InvalidParameterException {
		pmConfig.activeFilters.remove(filter.name);
		Enumeration e = pmConfig.partnersFilters.keys();
		while (e.hasMoreElements()) {
			String partner = (String)e.nextElement();
			String filterName = (String)pmConfig.partnersFilters.get(partner);
			if (filterName.equals(filter.getName())) {
				pmConfig.partnersFilters.remove(partner);
			}
		}
		persistentStorage.saveConfig(pmConfig);
	}
	
	/**
	 * Returns clones of the stored filters, so editing them has no effect until updateFilter.
	 */
	public Vector getFilters() throws InvalidParameterException {
		Vector res = new Vector();
		Enumeration e = pmConfig.activeFilters.elements();
		while (e.hasMoreElements()) {
			Filter filter = (Filter)e.nextElement();
			Filter tmp = new Filter();
			tmp.clone(filter);
			res.addElement(tmp);
		}	
		return res;
	}
	
	/**
	 * Resolves partner to filter name to filter. Stale oids are pruned and persisted before
	 * return. The returned object is the one held in the config map, not a clone.
	 */
	public Filter getFilterForPartner(String partnerId) throws InvalidParameterException {
		if (partnerId == null)
			throw new InvalidParameterException("invalid partner profile");
		String filterName = (String)pmConfig.partnersFilters.get(partnerId);
		if (filterName == null)
			throw new InvalidParameterException("no filter set for this partner");
		Filter tmpFilter = (Filter)pmConfig.activeFilters.get(filterName);
		// drop oids that no longer exist in the personal profile
		boolean hasChanged = cleanFilter(tmpFilter);
		if (hasChanged)
			updateFilter(tmpFilter);
		if (tmpFilter == null) {
			throw new InvalidParameterException("no filter for this user");
		}
		return tmpFilter;
	}
	
	private UserProfile getFilteredProfile(Filter filter) throws InvalidParameterException {
		// The filter must name its personal profile and include that profile's own oid. Each
		// sub-object is kept only if its oid is in the filter, and its params are pruned before
		// that decision. For example, a filter with the profile oid and one phone oid keeps that
		// phone and drops all other phones, addresses, companies, devices and web addresses.
		if ((filter == null) || (filter.getPersonalProfileId() == null) || (filter.getOids() == null))
			throw new InvalidParameterException("invalid filter");
		boolean hasChanged = cleanFilter(filter);
		if (hasChanged)
			updateFilter(filter);
		// works on a copy of the personal profile, the stored one is not modified
		Vector oids = filter.getOids();
		UserProfile personal = getUserProfile(filter.getPersonalProfileId());
		if (!existOid(oids, personal.getOid()))
		  throw new InvalidParameterException("no profile oid in filter");
		for (int x = 0; x < personal.getParams().size(); ++x) {
			Param el = (Param)personal.getParams().elementAt(x);
			if (!existOid(oids, el.getOid())) {
				personal.getParams().removeElementAt(x);
				--x;
			}
		}
		for (int x = 0; x < personal.getAddresses().size(); ++x) {
			Address el = (Address)personal.getAddresses().elementAt(x);
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid())) {
					el.getParams().removeElementAt(z);
					--z;
				}
			}
			if (!existOid(oids, el.getOid())) {
				personal.getAddresses().removeElementAt(x);
				--x;
			}
		}
		for (int x = 0; x < personal.getUserCompanies().size(); ++x) {
			Company el = (Company)personal.getUserCompanies().elementAt(x);
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid())) {
					el.getParams().removeElementAt(z);
					--z;
				}
			}
			if (!existOid(oids, el.getOid())) {
				personal.getUserCompanies().removeElementAt(x);
				--x;
			}
			else 
			{
				// A company's phones and web addresses are pruned only when the company itself
				// stays.
				for (int y = 0; y < el.getPhones().size(); ++y) {
					Phone el2 = (Phone)el.getPhones().elementAt(y);
					for (int z = 0; z < el2.getParams().size(); ++z) {
						Param tmpParam = (Param)el2.getParams().elementAt(z);
						if (!existOid(oids, tmpParam.getOid())) {
							el2.getParams().removeElementAt(z);
							--z;
						}
					}
					if (!existOid(oids, el2.getOid())) {
						el.getPhones().removeElementAt(y);
						--y;
					}
				}
				for (int y = 0; y < el.getWebAddresses().size(); ++y) {
					Web el2 = (Web)el.getWebAddresses().elementAt(y);
					for (int z = 0; z < el2.getParams().size(); ++z) {
						Param tmpParam = (Param)el2.getParams().elementAt(z);
						if (!existOid(oids, tmpParam.getOid())) {
							el2.getParams().removeElementAt(z);
							--z;
						}
					}
					if (!existOid(oids, el2.getOid())) {
						el.getWebAddresses().removeElementAt(y);
						--y;
					}
				}
			}
		}
		for (int x = 0; x < personal.getPhones().size(); ++x) {
			Phone el = (Phone)personal.getPhones().elementAt(x);
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid())) {
					el.getParams().removeElementAt(z);
					--z;
				}
			}
			if (!existOid(oids, el.getOid())) {
				personal.getPhones().removeElementAt(x);
				--x;
			}
		}
		for (int x = 0; x < personal.getUserDevices().size(); ++x) {
			Device el = (Device)personal.getUserDevices().elementAt(x);
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid())) {
					el.getParams().removeElementAt(z);
					--z;
				}
			}
			if (!existOid(oids, el.getOid())) {
				personal.getUserDevices().removeElementAt(x);
				--x;
			}
		}
		for (int x = 0; x < personal.getWebAddresses().size(); ++x) {
			Web el = (Web)personal.getWebAddresses().elementAt(x);
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid())) {
					el.getParams().removeElementAt(z);
					--z;
				}
			}
			if (!existOid(oids, el.getOid())) {
				personal.getWebAddresses().removeElementAt(x);
				--x;
			}
		}
		return personal;
	}
	
	
	/**
	 * Filters are keyed by name, so saving a filter whose name is already stored replaces it. The
	 * whole configuration is then written.
	 */
	public void updateFilter(Filter filter) throws InvalidParameterException {
		Filter tmpFilter = new Filter();
		tmpFilter.clone(filter);
		pmConfig.activeFilters.put(tmpFilter.name, tmpFilter);
		persistentStorage.saveConfig(pmConfig);
	}
	
	/**
	 * The filter name must already be stored. Each partner has at most one filter, and setting
	 * another replaces it.
	 */
	public void setFilterForPartner(String userId, String filterName) throws InvalidParameterException {
		if (!pmConfig.activeFilters.containsKey(filterName))
			throw new InvalidParameterException("Invalid filter");
		pmConfig.partnersFilters.put(userId, filterName);
		persistentStorage.saveConfig(pmConfig);
	}
	
	/**
	 * Saves the config even when the partner had no filter assigned.
	 */
	public void unsetFilterForPartner(String partnerId) throws InvalidParameterException {
		pmConfig.partnersFilters.remove(partnerId);
		persistentStorage.saveConfig(pmConfig);
	}	
	
	// PRIVATE PARTNER PROFILE'S FILTERS METHODS

	
	private boolean existOid(Vector oids, String oid) {
		// Linear scan with equals; the cost grows with the size of the list.
		Enumeration e = oids.elements();
		while (e.hasMoreElements()) {
			String id = (String)e.nextElement();
			if (id.equals(oid))
				return true;
		}
		return false;
	}
	
	/**
	 * Collects oids in a fixed order: the profile itself, its params, addresses, companies with
	 * their phones and web addresses, phones, devices and web addresses. Each item's params follow
	 * it. Duplicates are skipped, so each oid appears once in first-seen order.
	 */
	private Vector getAllOids(UserProfile personal) {
		Vector oids = new Vector();
		oids.addElement(personal.getOid());
		for (int z = 0; z < personal.getParams().size(); ++z) {
			Param tmpParam = (Param)personal.getParams().elementAt(z);
			if (!existOid(oids, tmpParam.getOid()))
				oids.addElement(tmpParam.getOid());
		}
		for (int x = 0; x < personal.getAddresses().size(); ++x) {
			Address el = (Address)personal.getAddresses().elementAt(x);
			if (!existOid(oids, el.getOid()))
				oids.addElement(el.getOid());
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid()))
					oids.addElement(tmpParam.getOid());
			}
		}
		for (int x = 0; x < personal.getUserCompanies().size(); ++x) {
			Company el = (Company)personal.getUserCompanies().elementAt(x);
			if (!existOid(oids, el.getOid()))
				oids.addElement(el.getOid());
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid()))
					oids.addElement(tmpParam.getOid());
			}
			for (int y = 0; y < el.getPhones().size(); ++y) {
				Phone el2 = (Phone)el.getPhones().elementAt(y);
				if (!existOid(oids, el2.getOid()))
					oids.addElement(el2.getOid());
				for (int z = 0; z < el2.getParams().size(); ++z) {
					Param tmpParam = (Param)el2.getParams().elementAt(z);
					if (!existOid(oids, tmpParam.getOid()))
						oids.addElement(tmpParam.getOid());
				}
			}
			for (int y = 0; y < el.getWebAddresses().size(); ++y) {
				Web el2 = (Web)el.getWebAddresses().elementAt(y);
				if (!existOid(oids, el2.getOid()))
					oids.addElement(el2.getOid());
				for (int z = 0; z < el2.getParams().size(); ++z) {
					Param tmpParam = (Param)el2.getParams().elementAt(z);
					if (!existOid(oids, tmpParam.getOid()))
						oids.addElement(tmpParam.getOid());
				}
			}
		}
		for (int x = 0; x < personal.getPhones().size(); ++x) {
			Phone el = (Phone)personal.getPhones().elementAt(x);
			if (!existOid(oids, el.getOid()))
				oids.addElement(el.getOid());
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid()))
					oids.addElement(tmpParam.getOid());
			}
		}
		for (int x = 0; x < personal.getUserDevices().size(); ++x) {
			Device el = (Device)personal.getUserDevices().elementAt(x);
			if (!existOid(oids, el.getOid()))
				oids.addElement(el.getOid());
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid()))
					oids.addElement(tmpParam.getOid());
			}
		}
		for (int x = 0; x < personal.getWebAddresses().size(); ++x) {
			Web el = (Web)personal.getWebAddresses().elementAt(x);
			if (!existOid(oids, el.getOid()))
				oids.addElement(el.getOid());
			for (int z = 0; z < el.getParams().size(); ++z) {
				Param tmpParam = (Param)el.getParams().elementAt(z);
				if (!existOid(oids, tmpParam.getOid()))
					oids.addElement(tmpParam.getOid());
			}
		}
		return oids;
	}
	
	// LOCAL CONSTANTS
	private static final String MSG_NULL_PARAM = "null parameter";
	/**
	 * Also used by preloadGroup, so a missing group reads the same whether the cache or storage
	 * was checked.
	 */
	private static final String MSG_UNKNOWN_GROUP = "unknown group";
	private static final String MSG_UNKNOWN_USER = "unknown user";
	private static final String MSG_NULL_SUBOBJECT = "Null sub-object";
}
