/*
 * Stores and reads partnership objects in a NeoDatis object database file whose name is kept in a
 * static field. Each public operation opens the database, does its work and closes it in a finally
 * block, so no connection is held between calls. Saving works by replacement: objects of the same
 * class with the same oid are cascade-deleted and committed before the new object is stored. Reads
 * return either the first object matching an oid or a Hashtable of all objects of a class keyed by
 * oid.
 */
package org.sysavex.partnership;

import android.content.Context;

import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.partnership.data.Address;
import org.sysavex.partnership.data.Company;
import org.sysavex.partnership.data.ConfigInfo;
import org.sysavex.partnership.data.Device;
import org.sysavex.partnership.data.GroupContainer;
import org.sysavex.partnership.data.GroupItem;
import org.sysavex.partnership.data.GroupMembership;
import org.sysavex.partnership.data.ItemMembership;
import org.sysavex.partnership.data.Param;
import org.sysavex.partnership.data.PersistentObject;
import org.sysavex.partnership.data.Phone;
import org.sysavex.partnership.data.UserProfile;
import org.sysavex.partnership.data.Web;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.IQuery;
import org.neodatis.odb.core.query.criteria.Where;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;

public class PersistencyStorage implements PersistencyInterface
{

    private static IbiLoggerInterface LOG = Log.getLog(PersistencyStorage.class.getName());

    private static final String SUFFIX_TMP = "_tmp";

    /**
     * Static, so setDatabaseName changes the file for every instance; each operation reads it when
     * it opens the database, so a change affects only later calls.
     */
    static private String odbName = "SysavexPMDatabase.neodatis";

    private Context ctx;

    public PersistencyStorage()
    {

    }

    public static void setDatabaseName(String fileName)
    {
        odbName = fileName;
    }

    /**
     * Deletes every stored object of the given class together with the objects it references, then
     * commits; on an empty class it only commits.
     */
    @SuppressWarnings("unchecked")
    private void deleteObjectsFromClass(ODB odb, Class delclass)
    {
        boolean INITIAL_HISTORY_PREF = false;
        IQuery query = new CriteriaQuery(delclass);
        Objects objects = odb.getObjects(query, INITIAL_HISTORY_PREF);
        while (objects.hasNext())
        {
            odb.deleteCascade(objects.next());
        }
        odb.commit();
    }

    /**
     * Same loop as deleteObjectsFromClass but with plain delete, so objects referenced by the
     * deleted ones stay stored.
     */
    private void deleteObjectsFromClassNoCascade(ODB odb, Class delclass)
    {
        boolean INITIAL_HISTORY_PREF = false;
        IQuery query = new CriteriaQuery(delclass);
        Objects objects = odb.getObjects(query, INITIAL_HISTORY_PREF);
        while (objects.hasNext())
        {
            odb.delete(objects.next());
        }
        odb.commit();
    }

    /**
     * Narrows the cascade delete to objects whose named field equals the given value; the save
     * methods call it with the field oid to clear old copies.
     */
    @SuppressWarnings("unchecked")
    private void deleteObjectsFromClassAndMember(ODB odb, Class delclass, String memberName, String memberValue)
    {
        boolean INITIAL_HISTORY_PREF = false;
        IQuery query = new CriteriaQuery(delclass, Where.equal(memberName, memberValue));
        Objects objects = odb.getObjects(query, INITIAL_HISTORY_PREF);
        while (objects.hasNext())
        {
            odb.deleteCascade(objects.next());
        }
        odb.commit();
    }

    @SuppressWarnings("unchecked")
    public void deleteObjects(Vector objectsToRemove, Vector toRemove2, Vector toRemove3, Vector toRemove4)
    {

    }

    @SuppressWarnings("unchecked")
    public void saveObjects(Vector objectsToSave, Vector objectToSave2, Vector objectsToSave3, Vector objectsToSave4)
    {
    }

    @SuppressWarnings("unchecked")
    public void deleteAllObjects()
    {
        ODB odb = null;
        try
        {
            // Runs in one open database, but each helper commits on its own, so if one class
            // fails, the classes deleted before it stay deleted. Group items are removed without
            // cascade, unlike every other class here.
            odb = ODBFactory.open(odbName);
            deleteObjectsFromClass(odb, UserProfile.class);
            deleteObjectsFromClass(odb, Address.class);
            deleteObjectsFromClass(odb, Company.class);
            deleteObjectsFromClass(odb, Device.class);
            deleteObjectsFromClass(odb, Phone.class);
            deleteObjectsFromClass(odb, Web.class);
            deleteObjectsFromClass(odb, GroupContainer.class);
            deleteObjectsFromClassNoCascade(odb, GroupItem.class);
            deleteObjectsFromClass(odb, GroupMembership.class);
            deleteObjectsFromClass(odb, ItemMembership.class);
            deleteObjectsFromClass(odb, ConfigInfo.class);
            deleteObjectsFromClass(odb, Param.class);
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }

    }

    public void deleteAllNonCoreObjects()
    {

    }

    public ConfigInfo loadConfig()
    {
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            IQuery query = new CriteriaQuery(ConfigInfo.class);
            Objects objects = odb.getObjects(query);

            // No stored ConfigInfo gives null; otherwise the first one found is returned and any
            // further ones are ignored.
            if (!objects.hasNext())
            {
                return null;
            }
            Object tmpObj = objects.next();
            ConfigInfo tmpInfo = (ConfigInfo) tmpObj;
            return tmpInfo;
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }

    }

    public void saveConfig(ConfigInfo cfg)
    {
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            // Clears all ConfigInfo objects before storing, which keeps loadConfig's first-found
            // result equal to the newest saved config as long as configs are only written here.
            this.deleteObjectsFromClass(odb, ConfigInfo.class);
            odb.store(cfg);
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }

    }

    public void initPersistentStorage()
    {
        ODB odb = null;

        if (Log.DEBUG_MODE)
        {
            LOG.info("Partn. DB " + odbName);
        }
        // Opens and closes the database once without reading or writing; open is not wrapped in
        // try/finally here, so an exception from it propagates and no close is attempted.
        odb = ODBFactory.open(odbName);
        odb.close();
    }

    /**
     * Opens its own database session for the oid-based cascade delete; deleteGroup,
     * deleteMembership, deleteProfile and deleteRootItem all go through it, each passing the
     * object's oid rather than the object.
     */
    private void deleteCascadeObject(Class className, String oidValue)
    {
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            deleteObjectsFromClassAndMember(odb, className, "oid", oidValue);
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }

    }

    public void deleteGroup(GroupContainer group)
    {
        String oidValue = group.getOid();
        deleteCascadeObject(GroupContainer.class, oidValue);
    }

    public void deleteMembership(GroupMembership membership)
    {
        String oidValue = membership.getOid();
        deleteCascadeObject(GroupMembership.class, oidValue);
    }

    public void deleteProfile(UserProfile profile)
    {
        String oidValue = profile.getOid();
        deleteCascadeObject(UserProfile.class, oidValue);

    }

    /**
     * Returns the first object of the class whose oid field equals the argument, or null when none
     * matches; with duplicate oids only the first is seen.
     */
    private Object getObjectsFromClass(Class className, String oid)
    {
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            IQuery query = new CriteriaQuery(className, Where.equal("oid", oid));
            Objects objects = odb.getObjects(query);
            if (objects.size() == 0)
            {
                return null;
            } else
            {
                return objects.getFirst();
            }
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }
    }

    /**
     * Every stored object of the class must be a PersistentObject, or the cast throws
     * ClassCastException. Keys are oids: two objects with oid "g1" leave only the later one read,
     * and a null oid makes Hashtable.put throw NullPointerException. An empty class gives an empty
     * table.
     */
    public Hashtable getAllObjectsFromClass(Class className)
    {
        Hashtable res = new Hashtable();
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            IQuery query = new CriteriaQuery(className);
            Objects objects = odb.getObjects(query);
            while (objects.hasNext())
            {
                Object tmpObj = objects.next();
                res.put(((PersistentObject) tmpObj).getOid(), tmpObj);
            }
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }
        return res;
    }

    public Hashtable loadGroups()
    {
        return getAllObjectsFromClass(GroupContainer.class);
    }

    public Hashtable loadMemberships()
    {
        return getAllObjectsFromClass(GroupMembership.class);
    }

    public Hashtable loadProfiles()
    {
        return getAllObjectsFromClass(UserProfile.class);
    }

    /**
     * Replaces rather than updates: for a group with oid "g1", every stored GroupContainer with
     * oid "g1" and the objects it references are deleted and committed, then the given group is
     * stored.
     */
    public void saveGroup(GroupContainer group)
    {
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            deleteObjectsFromClassAndMember(odb, GroupContainer.class, "oid", group.getOid());
            odb.store(group);
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }
    }

    /**
     * Same delete-then-store replacement as saveGroup, matched by the membership's oid.
     */
    public void saveMembership(GroupMembership membership)
    {
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            deleteObjectsFromClassAndMember(odb, GroupMembership.class, "oid", membership.getOid());
            odb.store(membership);
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }
    }

    /**
     * Same replacement by oid; the cascade delete also removes objects the old stored profile
     * referenced before the new profile is stored.
     */
    public void saveProfile(UserProfile profile)
    {
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            deleteObjectsFromClassAndMember(odb, UserProfile.class, "oid", profile.getOid());
            odb.store(profile);
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }
    }

    /**
     * Removes a root item by its oid with cascade, whereas deleteAllObjects clears group items
     * without cascade.
     */
    public void deleteRootItem(GroupItem item)
    {
        deleteCascadeObject(GroupItem.class, item.getOid());
    }

    /**
     * Returns null when no group has this oid.
     */
    public GroupContainer getGroup(String oid)
    {
        return (GroupContainer) getObjectsFromClass(GroupContainer.class, oid);
    }

    public UserProfile getUser(String oid)
    {
        return (UserProfile) getObjectsFromClass(UserProfile.class, oid);
    }

    public Hashtable loadRootItems()
    {
        return getAllObjectsFromClass(GroupItem.class);
    }

    /**
     * Same delete-by-oid-then-store pattern as the other save methods, applied to group items.
     */
    public void saveRootItem(GroupItem item)
    {
        ODB odb = null;
        try
        {
            odb = ODBFactory.open(odbName);
            deleteObjectsFromClassAndMember(odb, GroupItem.class, "oid", item.getOid());
            odb.store(item);
        } finally
        {
            if (odb != null)
            {
                odb.close();
            }
        }

    }

}
