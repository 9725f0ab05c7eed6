package org.sysavex.platform.addressbook;

import java.util.Vector;

import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiGroup;

/**
 * Interface to provide a generic way to read, search, create and delete contacts from the platform.
 */
public interface AddressBookInterface {

	/**
	 * Create a new contact in the platform with the given data
	 * @param contactObj the contact object with the new contact data
	 * @return the unique identifier of the new contact
	 */
	public String createContact(IbiContact contactObj)throws Exception;
	/**
	 * Create a new group with the given data
	 * @param groupObj the group object with the new group data
	 * @return the unique identifier for the new group
	 */
	public String createGroup(IbiGroup groupObj)throws Exception;	
	/**
	 * Add the contact with the given contactID to the group with the given ID
	 * @param groupID identifier of the group
	 * @param contactID identifier of the contact
	 * @return true if the contact was added
	 */
	public boolean addContactToGroup(String groupID,String contactID)throws Exception;
	/**
	 * Delete the group identified by groupID
	 * @param groupID the group identifier
	 * @return true if the group was removed
	 */
	public boolean deleteGroup(String groupID) throws Exception;
	/**
	 * Delete the contact identified by contactID from the platform
	 * @param contactID the contact identifier
	 * @return true if the contact was removed
	 */
	public boolean deleteContact(String contactID)throws Exception;
	/**
	 * Delete the contact identified by contactID from the group identified with groupID
	 * @param groupID the group identifier
	 * @param contactID the contact identifier
	 * @return true if the contact was removed
	 */
	public boolean deleteContactFromGroup(String groupID,String contactID)throws Exception;
	/**
	 * Update the contact in the platform with the given data
	 * @param contactObj the contact object with the new contact data
	 * @return true if the contact was updated
	 */
	public boolean updateContact(IbiContact contactObj)throws Exception;
	/**
	 * Update the group in the platform with the given data
	 * @param groupObj the group object with the new group data 
	 * @return true if the group was updated
	 */
	public boolean updateGroup(IbiGroup groupObj)throws Exception;
	/**
	 * Returns a vector of all the groups in the platform
	 * @return a vector with all the groups in the platform
	 */
	public Vector getAllGroups()throws Exception;
	/**
	 * Returns a vector of all the contacts in the platform
	 * @return a vector with all the contacts in the platform
	 */
	public Vector getAllContacts()throws Exception;
	/**
	 * Returns a vector of all the contacts that are also Sysavex users
	 * @return a vector with all the SYSAVEX contacts in the platform
	 */
	public Vector getSysavexContacts()throws Exception;
	/**
	 * Returns a vector of all the contacts belonging to the group identified by groupID
	 * @param groupID the group identifier
	 * @return a vector with all the contacts of the given group
	 */
	public Vector getContactsFromGroup(String groupID)throws Exception;
	/**
	 * Returns the contact identified by contactID
	 * @param contactID the contact identifier
	 * @return the contact identified by contactID
	 */
	public IbiContact getContact(String contactID)throws Exception;	
	/**
	 * Returns the group with the id groupID
	 * @param groupID the group identifier
	 * @return the group with the given identifier
	 */
	public IbiGroup getGroup(String groupID)throws Exception;
}
