/*
 * Declares the operations callers use to create, look up, change, delete, import and export
 * partnership data: user profiles and their contact parts, groups with their root items,
 * memberships, and partner filters. Every method except deleteAll declares
 * InvalidParameterException, so callers must handle it on all other calls. Collection lookups
 * return raw Vector values, which carry no element type, so callers cast each element themselves.
 * Records are referred to by string oids, while update, export and filter operations take the
 * objects themselves.
 */
package org.sysavex.partnership;

import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.partnership.data.Address;
import org.sysavex.partnership.data.Company;
import org.sysavex.partnership.data.Device;
import org.sysavex.partnership.data.Filter;
import org.sysavex.partnership.data.GroupContainer;
import org.sysavex.partnership.data.GroupItem;
import org.sysavex.partnership.data.GroupMembership;
import org.sysavex.partnership.data.ItemMembership;
import org.sysavex.partnership.data.Phone;
import org.sysavex.partnership.data.UserProfile;
import org.sysavex.partnership.data.Web;

public interface PartnershipManager
{

    /**
     * Each single-type create method takes one string and returns a new object of its type; the
     * interface itself does not fix how that string is used.
     */
    public Address createAddress(String firstName) throws InvalidParameterException;

    public Company createCompany(String firstName) throws InvalidParameterException;

    public Device createDevice(String firstName) throws InvalidParameterException;

    public Phone createPhone(String firstName) throws InvalidParameterException;

    public UserProfile createUserProfile(String firstName) throws InvalidParameterException;

    public Web createWeb(String firstName) throws InvalidParameterException;

    public GroupContainer createGroupContainer(String firstName) throws InvalidParameterException;

    public GroupItem createGroupItem(String firstName) throws InvalidParameterException;

    /**
     * Unlike the single-string factories, the two membership factories take a pair of oids: the
     * first names the group or group item, the second the user profile.
     */
    public GroupMembership createGroupMembership(String GroupOid, String userProfileOid) throws InvalidParameterException;

    public ItemMembership createItemMembership(String GroupItemOid, String userProfileOid) throws InvalidParameterException;

    // Groups
    public void deleteGroup(String groupOid) throws InvalidParameterException;

    public void updateGroup(GroupContainer newGroup) throws InvalidParameterException;

    /**
     * Overload of updateGroup that also passes a root item; getGroupRootItem reads a group's root
     * item back by the group oid.
     */
    public void updateGroup(GroupContainer newGroup, GroupItem rootItem) throws InvalidParameterException;

    public Vector getGroups() throws InvalidParameterException;

    public GroupContainer getGroup(String oid) throws InvalidParameterException;

    public Vector getUserGroups(String userOid) throws InvalidParameterException;

    public GroupItem getGroupRootItem(String groupOid) throws InvalidParameterException;

    // memberships

    public void updateMembership(GroupMembership updated) throws InvalidParameterException;

    /**
     * Memberships are addressed by two strings, an oid and a user oid, here and in getMembership.
     */
    public void deleteMembership(String oid, String userOid) throws InvalidParameterException;

    public Vector getGroupMemberships(String groupOid) throws InvalidParameterException;

    public Vector getUserMemberships(String userOid) throws InvalidParameterException;

    public GroupMembership getMembership(String oid, String userOid) throws InvalidParameterException;

    // **** Profiles

    public void updateUserProfile(UserProfile updated) throws InvalidParameterException;

    public void deleteUserProfile(String oid) throws InvalidParameterException;

    public UserProfile getUserProfile(String oid) throws InvalidParameterException;

    public Vector getPartners(String groupOid) throws InvalidParameterException;

    public Vector getMembers(String groupOid) throws InvalidParameterException;

    public void setActivePersonalProfile(String oid) throws InvalidParameterException;

    public UserProfile getActivePersonalProfile() throws InvalidParameterException;

    /**
     * Import and export methods come in pairs: each import turns a string into an object, and the
     * matching export turns such an object back into a string.
     */
    public UserProfile importUserProfile(String txt) throws InvalidParameterException;

    public String exportUserProfile(UserProfile up) throws InvalidParameterException;

    /**
     * Unlike exportUserProfile, this takes only a Filter and no UserProfile argument.
     */
    public String exportFilteredUserProfile(Filter selectedFilter) throws InvalidParameterException;

    public GroupContainer importGroup(String txt) throws InvalidParameterException;

    public String exportGroup(GroupContainer gc) throws InvalidParameterException;

    public GroupMembership importMembership(String txt) throws InvalidParameterException;

    public String exportMembership(GroupMembership mem) throws InvalidParameterException;

    public GroupItem importGroupItem(String txt) throws InvalidParameterException;

    public String exportGroupItem(GroupItem mem) throws InvalidParameterException;

    public void deleteAll();

    public void setFilterForPartner(String oidPartner, String oidFilter) throws InvalidParameterException;

    public void unsetFilterForPartner(String oidPartner) throws InvalidParameterException;

    /**
     * Declared without the public modifier, as is deleteFilter; interface methods are public
     * regardless, so implementations must still declare them public.
     */
    Filter getFilterForPartner(String oidPartner) throws InvalidParameterException;

    public Vector getFilters() throws InvalidParameterException;

    public Filter createFilter(String name, UserProfile owner) throws InvalidParameterException;

    public void updateFilter(Filter filter) throws InvalidParameterException;

    void deleteFilter(Filter filter) throws InvalidParameterException;

}
