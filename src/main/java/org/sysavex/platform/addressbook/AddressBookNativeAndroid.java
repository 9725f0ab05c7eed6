/*
 * Implements the address book contract against the Android contacts store by handing the work to
 * AddressBookOperations. Every method except getSysavexContacts first reads the Android Context
 * stored in IContext under "ANDROID_CONTEXT" and throws if it is missing, so that context must be
 * set before any call. Contact IDs are strings of the form "contactId#rawContactId" and group IDs
 * are numeric strings; both are parsed to longs before use. Group reads and membership removal
 * work by group name, so those paths first resolve the numeric group ID to its name.
 */
package org.sysavex.platform.addressbook;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.Vector;

import org.sysavex.platform.addressbook.android20.AddressBookOperations;
import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiContactNative;
import org.sysavex.platform.addressbook.data.IbiGroup;
import org.sysavex.utils.IContext;

public class AddressBookNativeAndroid implements AddressBookInterface{

	int androidVersion= Integer.parseInt(Build.VERSION.SDK);
	
	@Override
	public String createContact(IbiContact contactObj) throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		// The cast requires an IbiContactNative; the new ID is written back onto the caller's
		// object as well as returned.
		String uid=AddressBookOperations.addContactSilent((IbiContactNative) contactObj,activityCtx);
		contactObj.setUID(uid);
		return uid;
	}
	
	@Override
	public String createGroup(IbiGroup groupObj) throws Exception{
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		//before creating the group check that all the contacts exists on the local address book
		for(int x=0;x<groupObj.getGroupContacts().size();x++){
			IbiContactNative ct=(IbiContactNative) groupObj.getGroupContacts().elementAt(x);			
			boolean itExists=AddressBookOperations.existContact(ct.getAndroidId(),ct.getAndroidRawId(),activityCtx);
			if(itExists==false){
				return null;
			}				
		}
		//create group itself
		String uidUri=AddressBookOperations.createGroup(groupObj.getGroupName(),activityCtx);
		// The store returns the new group as a URI string; its last path segment is the row ID, so
		// a URI ending in "/12" yields group ID "12".
		Uri uri=Uri.parse(uidUri);
		String grpid=uri.getLastPathSegment();
		groupObj.setUID(grpid);
		//create memberships
		for(int x=0;x<groupObj.getGroupContacts().size();x++){
			IbiContactNative ct=(IbiContactNative) groupObj.getGroupContacts().elementAt(x);
			AddressBookOperations.addGroupMembership(Long.parseLong(grpid),ct.getAndroidId(),ct.getAndroidRawId(),activityCtx);
		}		
		return grpid;		
	}
	
	@Override
	public boolean addContactToGroup(String groupID, String contactID) throws Exception{
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		//convert from string to long
		long grpId=-1;
		long cId=-1;
		long cRawId=-1;
		try{
			// For "42#57" this gives cId 42 and cRawId 57; "42" or "42#57#1" fail the length
			// check.
			String[] ids=contactID.split("#");
			if(ids.length!=2)throw new Exception("Invalid contact ID "+contactID);
			grpId=Long.parseLong(groupID);
			cId=Long.parseLong(ids[0]);
			cRawId=Long.parseLong(ids[1]);			
		}catch(Exception e){
			// Any parse failure, including the length check above, surfaces with this single
			// message.
			throw new Exception("Invalid ID ");
		}
		//try to add to the group in the local android address book
		try{
			// Errors from the contacts store are rethrown as an invalid contact ID.
			boolean ok=AddressBookOperations.addGroupMembership(grpId,cId,cRawId,activityCtx);	
			return ok;
		}catch(Exception e){			
			throw new Exception("Invalid contact ID "+contactID);
		}		
	}

	@Override
	public boolean deleteGroup(String groupID) throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		long grpId=-1;		
		try{				
			grpId=Long.parseLong(groupID);					
		}catch(Exception e){
			throw new Exception("Invalid ID ");
		}
		//try to delete from local android address book
		try{
			boolean ok=AddressBookOperations.deleteGroupByID(grpId,activityCtx);	
			return ok;
		}catch(Exception e){			
			throw new Exception("Invalid group ID "+groupID);
		}
		
	}

	@Override
	public boolean deleteContact(String contactID) throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		//convert from string to long
		long cId=-1;
		long cRawId=-1;
		try{
			String[] ids=contactID.split("#");
			if(ids.length!=2)throw new Exception("Invalid contact ID "+contactID);				
			cId=Long.parseLong(ids[0]);
			cRawId=Long.parseLong(ids[1]);			
		}catch(Exception e){
			throw new Exception("Invalid ID ");
		}
		//try to delete from local android address book
		try{
			// Deletion goes through the aggregate contact URI built from cId alone; cRawId is
			// parsed only to validate the ID format.
			Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,cId+"");
			boolean ok=AddressBookOperations.deleteContactByURI(contactUri.toString(),activityCtx);	
			return ok;
		}catch(Exception e){			
			throw new Exception("Invalid contact ID "+contactID);
		}
		
	}

	
	@Override
	public boolean deleteContactFromGroup(String groupID, String contactID) throws Exception {		
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		//convert from string to long
		long grpId=-1;
		long cId=-1;
		long cRawId=-1;		
		try{
			String[] ids=contactID.split("#");
			if(ids.length!=2)throw new Exception("Invalid contact ID "+contactID);
			grpId=Long.parseLong(groupID);
			cId=Long.parseLong(ids[0]);
			cRawId=Long.parseLong(ids[1]);			
		}catch(Exception e){
			throw new Exception("Invalid ID ");
		}
		//try to delete from local android address book
		try{
			// Membership removal is keyed by group name and raw contact ID, so the numeric group
			// ID is first resolved to its name.
			String grpName=AddressBookOperations.getGroupName(grpId,activityCtx);
			boolean ok=AddressBookOperations.deleteGroupMembership(grpName,cRawId,activityCtx);
			return ok;
		}catch(Exception e){			
			throw new Exception("Invalid contact ID "+contactID);
		}		
	}
	
	
	@Override
	public boolean updateContact(IbiContact contactObj) throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		boolean ok=AddressBookOperations.updateContact((IbiContactNative)contactObj,activityCtx);
		return ok;
	}
	@Override
	public Vector getAllContacts() throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		Vector contacts=AddressBookOperations.listContacts(activityCtx);
		return contacts;
	}
	/**
	 * The return type narrows the interface's IbiContact to IbiContactNative.
	 */
	@Override
	public IbiContactNative getContact(String contactID) throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		//convert from string to long
		long cId=-1;
		long cRawId=-1;
		try{
			String[] ids=contactID.split("#");
			if(ids.length!=2)throw new Exception("Invalid contact ID "+contactID);			
			cId=Long.parseLong(ids[0]);
			cRawId=Long.parseLong(ids[1]);			
		}catch(Exception e){
			throw new Exception("Invalid ID ");
		}
		//try to get from local android address book
		try{
			IbiContactNative contact= AddressBookOperations.getContactByID(cId,cRawId,activityCtx);
			return contact;
		}catch(Exception e){			
			throw new Exception("Invalid contact ID "+contactID);
		}
		
	}

	@Override
	public Vector getContactsFromGroup(String groupID) throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		long grpId=-1;		
		try{				
			grpId=Long.parseLong(groupID);					
		}catch(Exception e){
			throw new Exception("Invalid ID ");
		}
		try{			
			// Listing members also goes by name, so an ID that resolves to no group fails here and
			// is reported as the generic error below.
			String grpName=AddressBookOperations.getGroupName(grpId,activityCtx);
			Vector contacts= AddressBookOperations.listGroupContacts(grpName,activityCtx);
			return contacts;
		}catch(Exception e){			
			throw new Exception("Unable to get contacts for group id");
		}		
		
	}
	@Override
	public IbiGroup getGroup(String groupID) throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		long grpId=-1;		
		try{				
			grpId=Long.parseLong(groupID);					
		}catch(Exception e){
			throw new Exception("Invalid ID ");
		}
		try{			
			String grpName=AddressBookOperations.getGroupName(grpId,activityCtx);
			Vector contacts= AddressBookOperations.listGroupContacts(grpName,activityCtx);
			// A new AndroidIbiGroup is built on every call; its UID is the caller's groupID string
			// unchanged.
			IbiGroup grp=new AndroidIbiGroup();
			grp.setGroupContacts(contacts);
			grp.setGroupName(grpName);
			grp.setUID(groupID);			
			return grp;
		}catch(Exception e){			
			throw new Exception("Unable to get group for id "+groupID);
		}		
	}

	@Override
	public Vector getAllGroups() throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		Vector res=new Vector();
		// Each entry is a String array whose first element is the group ID; each group is then
		// loaded through getGroup, so every group costs a name lookup plus a member listing, and
		// an exception for any one group aborts the whole list.
		Vector resGroupIds=AddressBookOperations.listGroupsIds(activityCtx);
		for(int x=0;x<resGroupIds.size();x++){
			String[] def=(String[])resGroupIds.elementAt(x);
			AndroidIbiGroup newGrp=(AndroidIbiGroup) this.getGroup(def[0]);
			res.add(newGrp);
		}		
		return res;			
	}
	
	
	/**
	 * Returns null rather than an empty vector, so callers must check for null.
	 */
	@Override
	public Vector getSysavexContacts() throws Exception{
		//not implemented for android
		return null;
	}

	@Override
	public boolean updateGroup(IbiGroup groupObj) throws Exception {
		Context activityCtx= (Context)IContext.get("ANDROID_CONTEXT");		
		if(activityCtx==null)throw new Exception("No android activity set");
		
		//before updating the group check that all the contacts exists on the local address book
		for(int x=0;x<groupObj.getGroupContacts().size();x++){
			IbiContactNative ct=(IbiContactNative) groupObj.getGroupContacts().elementAt(x);			
			boolean itExists=AddressBookOperations.existContact(ct.getAndroidId(),ct.getAndroidRawId(),activityCtx);
			if(itExists==false){
				return false;
			}				
		}
		//clear memberships and update group itself
		boolean ok=this.deleteGroupMemberships(Long.parseLong(groupObj.getUID()),activityCtx);
		// updateGroup is placed before "&& ok" so it still runs when clearing memberships returned
		// false; the result reflects only the clear and the update, not the memberships added
		// below.
		ok=AddressBookOperations.updateGroup((AndroidIbiGroup)groupObj,activityCtx) && ok;		
		//create memberships
		for(int x=0;x<groupObj.getGroupContacts().size();x++){
			IbiContactNative ct=(IbiContactNative) groupObj.getGroupContacts().elementAt(x);
			AddressBookOperations.addGroupMembership(Long.parseLong(groupObj.getUID()),ct.getAndroidId(),ct.getAndroidRawId(),activityCtx);
		}		
		return ok;		
	}

	/**
	 * Clears every membership of the group identified by grpId in the local store.
	 */
	private boolean deleteGroupMemberships(long grpId,Context activityCtx){
		return AddressBookOperations.deleteGroupMemberships(grpId,activityCtx);
	}
	
}
