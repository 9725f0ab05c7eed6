/*
 * Defines the storage layer: loading and saving configuration, groups, memberships, profiles and
 * group root items, deleting them singly or all at once, and fetching one group or user by oid.
 */
package org.sysavex.partnership;

import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.partnership.data.ConfigInfo;
import org.sysavex.partnership.data.GroupContainer;
import org.sysavex.partnership.data.GroupItem;
import org.sysavex.partnership.data.GroupMembership;
import org.sysavex.partnership.data.UserProfile;

public interface PersistencyInterface
{
    /**
     * Interface constants are implicitly public, static and final, so every implementing class
     * inherits this path.
     */
    static final String SYSAVEX_DB = "/Sysavex/System/SysavexDatabase.neodatis";

    public void initPersistentStorage();

    public void deleteAllObjects();

    public ConfigInfo loadConfig();

    public void saveConfig(ConfigInfo cfg);

    public void deleteObjects(Vector objectsToRemove, Vector toRemove2, Vector toRemove3, Vector toRemove4);

    public void saveObjects(Vector objectsToSave, Vector objectToSave2, Vector objectsToSave3, Vector objectsToSave4);

    public void saveGroup(GroupContainer group);

    public void saveMembership(GroupMembership memshipToAddOrUpdate);

    public void saveProfile(UserProfile upp);

    public void deleteGroup(GroupContainer temp);

    public void deleteMembership(GroupMembership temp);

    public void deleteProfile(UserProfile temp);

    public void deleteRootItem(GroupItem item);

    public void saveRootItem(GroupItem item);

    /**
     * The four load methods return Hashtables; the implementation in PersistencyStorage keys each
     * entry by the object's oid.
     */
    public Hashtable loadProfiles();

    public Hashtable loadMemberships();

    public Hashtable loadGroups();

    public Hashtable loadRootItems();

    public GroupContainer getGroup(String oid);

    UserProfile getUser(String oid);

}
